// Stand-in for the Kingdee Cosmic platform: hears list cells being formatted.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
