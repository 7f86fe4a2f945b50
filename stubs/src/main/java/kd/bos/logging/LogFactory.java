// Stand-in for the host platform's kd.bos.logging.LogFactory: loggers writing to stderr; errors always, warn/info only with -Dstandin.log=warn|info.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new StdErrLog(cls.getName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        /**
         * Unlike the platform logger, whose levels come from its logging configuration, this stub
         * reads the standin.log system property on every call: info or debug lets everything
         * through, warn drops info, and any other value keeps only errors.
         */
        private static int threshold() {
            String v = System.getProperty("standin.log", "error").trim().toLowerCase();
            return "info".equals(v) || "debug".equals(v) ? 0 : "warn".equals(v) ? 1 : 2;
        }

        private void write(int level, String label, String msg, Object[] args) {
            if (level < threshold()) {
                return;
            }
            Throwable t = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            StringBuilder sb = new StringBuilder(String.valueOf(msg));
            int argi = 0;
            if (args != null) {
                int at;
                while ((at = sb.indexOf("{}")) >= 0 && argi < args.length && !(t != null && argi == args.length - 1)) {
                    sb.replace(at, at + 2, String.valueOf(args[argi++]));
                }
            }
            PrintStream err = System.err;
            synchronized (err) {
                err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + label + " [" + Thread.currentThread().getName() + "] "
                        + name + " - " + sb);
                if (t != null) {
                    t.printStackTrace(err);
                }
            }
        }

        public void info(String msg) {
            write(0, "INFO", msg, null);
        }

        public void info(String msg, Object... args) {
            write(0, "INFO", msg, args);
        }

        public void warn(String msg) {
            write(1, "WARN", msg, null);
        }

        public void error(String msg) {
            write(2, "ERROR", msg, null);
        }

        public void error(String msg, Throwable t) {
            write(2, "ERROR", msg, new Object[]{t});
        }

        public void error(String msg, Object... args) {
            write(2, "ERROR", msg, args);
        }

        public void error(Throwable t) {
            write(2, "ERROR", String.valueOf(t), new Object[]{t});
        }
    }
}
