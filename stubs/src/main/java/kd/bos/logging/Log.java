// Stand-in for the host platform's kd.bos.logging.Log: the logger the project writes to.
package kd.bos.logging;

public interface Log {
    void info(String msg);

    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(String msg, Object... args);

    void error(Throwable t);
}
