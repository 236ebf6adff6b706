// Stand-in for the Kingdee Cosmic platform: the list plug-in of the platform's operation log (the new list).
package kd.bos.log.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogOperactionListPluginV2 extends AbstractListPlugin {
}
