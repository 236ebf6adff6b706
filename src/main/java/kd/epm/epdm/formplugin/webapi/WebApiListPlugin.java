/*
 * Declares a tree list plugin that adds no behaviour to AbstractTreeListPlugin.
 */
package kd.epm.epdm.formplugin.webapi;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class WebApiListPlugin extends AbstractTreeListPlugin {
}
