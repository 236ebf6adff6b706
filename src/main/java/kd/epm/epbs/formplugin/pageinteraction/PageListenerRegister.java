/*
 * Listener registry for module-mode dispatch: each registration is stored as the concatenation of
 * page, control key and event, and a check tests whether that concatenation is present.
 */
package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageListenerRegister implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A list, so duplicates are kept, and check does a linear scan.
     */
    private List<String> listeners = new ArrayList<>();

    public void registListener(String page, String controlkey, String event) {
        // No separator is used, so ("ab","c",e) and ("a","bc",e) produce the same entry.
        listeners.add(page + controlkey + event);
    }

    public boolean check(String page, String controlkey, String event) {
        return listeners.contains(page + controlkey + event);
    }
}
