// Stand-in for the host platform's kd.bos.entity.plugin.ImportLogger: the import log of one entity (counts, errors and messages), as kept in the import log's JSON.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private int total;
    private int failed;
    private List<Object> errors = new ArrayList<>();
    private List<String> message = new ArrayList<>();

    public int getTotal() { return total; }

    public void setTotal(int total) { this.total = total; }

    public int getFailed() { return failed; }

    public void setFailed(int failed) { this.failed = failed; }

    public List<Object> getErrors() { return errors; }

    public void setErrors(List<Object> errors) { this.errors = errors; }

    public List<String> getMessage() { return message; }

    public void setMessage(List<String> message) { this.message = message; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object e : errors) {
            sb.append(e).append('\n');
        }
        for (String m : message) {
            sb.append(m).append('\n');
        }
        return sb.toString();
    }
}
