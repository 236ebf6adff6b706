// Stand-in for the Kingdee Cosmic platform: the organisation tree: the root organisation's id.
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        return 100000L;
    }
}
