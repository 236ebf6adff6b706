// Stand-in for the Kingdee Cosmic platform: a form's runtime configuration: its entity, caption and app.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private final String entityTypeId;
    private final LocaleString caption;
    private final String bizAppNumber;

    public FormConfig(String entityTypeId, LocaleString caption, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.caption = caption;
        this.bizAppNumber = bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
