/*
 * List plugin that takes every behaviour from its base list plugin and the permission-item check
 * listener interface.
 */
package kd.epm.epbs.formplugin.permission.permclass;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.IPermItemCheckListener;

public class PermClassListPlugin extends AbstractBaseListPlugin implements IPermItemCheckListener {
}
