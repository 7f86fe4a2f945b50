// Stand-in for the host platform's kd.bos.entity.datamodel.events.PackageDataListener: listener of a grid's row packing.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
