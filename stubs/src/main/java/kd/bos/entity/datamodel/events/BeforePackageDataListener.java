// Stand-in for the Kingdee Cosmic platform: hears a list about to format the rows of a page.
package kd.bos.entity.datamodel.events;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
