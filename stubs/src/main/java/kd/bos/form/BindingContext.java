// Stand-in for the Kingdee Cosmic platform: what a control binds its data from; the host binds from the model.
package kd.bos.form;

public class BindingContext {
}
