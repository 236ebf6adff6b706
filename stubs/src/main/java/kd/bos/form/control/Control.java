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

    /** Drops the listeners the form's plug-ins registered (its lists of listeners): a new request registers its own. */
    public void clearListeners() {
        for (Class<?> c = getClass(); c != Control.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field field : c.getDeclaredFields()) {
                if (java.util.Collection.class.isAssignableFrom(field.getType()) && field.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        field.setAccessible(true);
                        ((java.util.Collection<?>) field.get(this)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** What the user sees of the control beside the form's values (null: nothing to show). */
    public String shown() {
        return null;
    }
}
