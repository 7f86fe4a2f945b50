// Stand-in for the host platform's serializer binder (kd.bos.dataentity.serialization): turns a serialized text into the bound model object.
package kd.bos.dataentity.serialization;

public interface DcBinder {
    Object read(String content);
}
