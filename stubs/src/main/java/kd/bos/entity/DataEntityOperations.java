// Stand-in for the host platform's operation list of an entity (kd.bos.entity): keys of its standard operations.
package kd.bos.entity;

import java.util.Map;

public class DataEntityOperations {
    private final Map<String, String> keyByType;

    public DataEntityOperations(Map<String, String> keyByType) { this.keyByType = keyByType; }

    /** Key of the operation of type save ("save" when the metadata names none). */
    public String getSave() { return keyByType.getOrDefault("save", "save"); }
}
