// Stand-in for the Kingdee Cosmic platform: a user's saved list settings (none saved in the stand-in).
package kd.bos.mvc.list;

public class ListUserConfig {

    public static ListUserConfig retrieve(String formId) {
        return null;
    }

    public int getPageRows() {
        return 0;
    }
}
