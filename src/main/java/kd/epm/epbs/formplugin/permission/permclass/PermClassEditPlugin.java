/*
 * Plugin for a base-data edit form that adds nothing to the inherited behaviour.
 */
package kd.epm.epbs.formplugin.permission.permclass;

import kd.bos.base.AbstractBasePlugIn;

public class PermClassEditPlugin extends AbstractBasePlugIn {
}
