/*
 * Form plugin with no behaviour of its own beyond AbstractFormPlugin.
 */
package kd.epm.epbs.formplugin.upgradenotice;

import kd.bos.form.plugin.AbstractFormPlugin;

public class EpbsUpgradeMainPageFormPlugin extends AbstractFormPlugin {
}
