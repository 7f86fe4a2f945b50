// Stand-in for the host platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the rows of a multi base data field.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
    }
}
