// Stand-in for the Kingdee Cosmic platform: the run environment's form blacklist (quoted entity numbers); none here.
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {

    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }
}
