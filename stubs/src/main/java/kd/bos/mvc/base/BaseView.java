// Stand-in for the Kingdee Cosmic platform: the view of a basic-data form.
package kd.bos.mvc.base;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormHost;
import kd.bos.standin.Metadata;

public class BaseView extends FormView {
    public BaseView(FormHost host, FormShowParameter parameter, Metadata.Form metadata, FormView parent, List<IFormPlugin> plugins) {
        super(host, parameter, metadata, parent, plugins);
    }
}
