// Stand-in for the Kingdee Cosmic platform: the channel to the browser; the form host prints the actions sent on it.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    EntryState getEntryState(String key);
}
