// Stand-in for the Kingdee Cosmic platform: hears a list grid creating its columns.
package kd.bos.form.events;

public interface BeforeCreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
