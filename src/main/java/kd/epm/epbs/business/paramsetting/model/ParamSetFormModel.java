/*
 * Holds a parameter's form definition, which is stored as JSON in the parameter's form string and
 * read back through PsControlFieldUtils.castJson2Form. It keeps the controls in display order
 * together with an optional form plugin name.
 */
package kd.epm.epbs.business.paramsetting.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 参数表单定义（以 JSON 保存在参数的 form 中）：控件列表和附加的表单插件
 */
public class ParamSetFormModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ParamSetControl> controls = new ArrayList<>();

    private String formPlugin;

    public List<ParamSetControl> getControls() {
        return controls;
    }

    public void setControls(List<ParamSetControl> controls) {
        // A null argument becomes an empty list, so callers can iterate getControls without a null
        // check.
        this.controls = controls == null ? new ArrayList<>() : controls;
    }

    public String getFormPlugin() {
        return formPlugin;
    }

    public void setFormPlugin(String formPlugin) {
        this.formPlugin = formPlugin;
    }
}
