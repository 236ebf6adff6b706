/*
 * Resource project key used when loading this module's localized strings.
 */
package kd.epm.epbs.formplugin;

public class FormpluginConstant {

    public static final String SYSTEM_TYPE = "epm-epbs-formplugin";
}
