// Stand-in for the Kingdee Cosmic platform: an app of the platform's app metadata (id, number, cloud).
package kd.bos.entity;

public class AppInfo {
    private final String id;
    private final String number;
    private final String cloudId;

    public AppInfo(String id, String number, String cloudId) {
        this.id = id;
        this.number = number;
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    /** the app's number */
    public String getAppId() {
        return number;
    }

    public String getCloudId() {
        return cloudId;
    }
}
