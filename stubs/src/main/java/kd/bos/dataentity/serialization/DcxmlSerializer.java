// Stand-in for the host platform's kd.bos.dataentity.serialization.DcxmlSerializer: deserializes a model text through its binder.
package kd.bos.dataentity.serialization;

public class DcxmlSerializer {
    private final DcBinder binder;
    private boolean colloctionIgnorePKValue;

    public DcxmlSerializer(DcBinder binder) { this.binder = binder; }

    public void setColloctionIgnorePKValue(boolean value) { this.colloctionIgnorePKValue = value; }

    public Object deserializeFromString(String content, Object currentObject) {
        return binder == null ? null : binder.read(content);
    }
}
