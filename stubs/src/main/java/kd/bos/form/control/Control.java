// Stand-in for the Kingdee Cosmic platform: a control of a form, by its key.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class Control {
    private String key;
    private IFormView view;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void setModel(IDataModel model) {
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** What the user sees of the control beside the form's values (null: nothing to show). */
    public String shown() {
        return null;
    }
}
