// Stand-in for the host platform's kd.bos.entity.property.AssistantProp: a reference to an assistant-data object (a kind of base data reference).
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
    public AssistantProp(String name, String baseEntityId) { super(name, baseEntityId); }
}
