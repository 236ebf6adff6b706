// Stand-in for the Kingdee Cosmic platform: the edit control of a field, with the tips shown beside it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.Tips;
import kd.bos.standin.FormModel;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Control;

public class FieldEdit extends Control implements TipsSupport {
    private boolean mustInput;
    private final List<Tips> tips = new ArrayList<>();

    /** the field the control edits */
    public IDataEntityProperty getProperty() {
        return ((FormModel) getView().getModel()).property(getKey());
    }

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public void addTips(Tips tips) {
        this.tips.add(tips);
    }

    public List<Tips> getTips() {
        return tips;
    }

    /** shows or hides the column or field of the given key */
    public void setVisible(String key, boolean visible) {
        getView().setVisible(visible, key);
    }

    /** the field's caption */
    public void setCaption(LocaleString caption) {
        getView().updateControlMetadata(getKey(), java.util.Map.of("caption", caption.toString()));
    }
}
