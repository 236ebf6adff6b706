// Stand-in for the Kingdee Cosmic platform: a list with a tree of groups beside it.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
