// Stand-in for the Kingdee Cosmic platform: the channel to the browser; there is no browser here.
package kd.bos.form;

public interface IClientViewProxy {
}
