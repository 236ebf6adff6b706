// Stand-in for the Kingdee Cosmic platform: form configurations by form id, from the forms' metadata.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.standin.Metadata;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        Metadata.Form form = Metadata.form(formId);
        return new FormConfig(formId, new LocaleString(form == null ? formId : form.name), form == null ? null : form.app);
    }
}
