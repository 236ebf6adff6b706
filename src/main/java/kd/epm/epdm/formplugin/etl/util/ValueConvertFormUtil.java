/*
 * Declares an empty utility class that has no members and no behavior.
 */
package kd.epm.epdm.formplugin.etl.util;

public class ValueConvertFormUtil {
}
