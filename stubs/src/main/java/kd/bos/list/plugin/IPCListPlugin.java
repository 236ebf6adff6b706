// Stand-in for the Kingdee Cosmic platform: marks a plug-in of the list shown on a PC.
package kd.bos.list.plugin;

public interface IPCListPlugin {
}
