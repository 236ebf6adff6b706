/*
 * Holds the page-cache key under which the serialized listener register is stored.
 */
package kd.epm.epbs.formplugin.pageinteraction;

public class InteractivePageConstant {

    public static final String LISTENERS = "listeners";
}
