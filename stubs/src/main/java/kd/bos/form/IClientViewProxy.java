// Stand-in for the host platform's kd.bos.form.IClientViewProxy: sends control properties to the client; the runtime records them.
package kd.bos.form;

public interface IClientViewProxy {
    void setFieldProperty(String key, String property, Object value);
    void setEntryProperty(String key, String property, Object value);
}
