/*
 * Dialog that lets the user pick one business authorization type and hands it back to the parent.
 * When new data is created, "combofield" is filled from epbs_auth_bizset records of biztype "1"
 * for the passed app. The passed "numbers" are either excluded or used as the only allowed values,
 * and business auth is further limited by type. Pressing "btnok" returns the chosen value wrapped
 * in EpbsOperationResult and closes the dialog.
 */
package kd.epm.epbs.formplugin.permission.data.authset;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

public class AuthSetTypeSelectPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCombo();
    }

    /**
     * 初始化下拉框数据源
     */
    private void initCombo() {
        ComboEdit comboEdit = (ComboEdit) this.getControl("combofield");
        //获取自定义参数
        String appnum = (String) getView().getFormShowParameter().getCustomParam("appnum");
        QFilter qFilter = new QFilter("appnum", "=", appnum);
        qFilter.and("biztype", "=", "1");
        if ("1".equals(getView().getFormShowParameter().getCustomParam("isappend"))){//添加权限类型
            // "isappend" equal to "1" excludes the passed numbers. Any other value, including
            // none, limits the choice to exactly those numbers.
            qFilter.and("number", "not in",getView().getFormShowParameter().getCustomParam("numbers"));//过滤掉已选数据
        }else {
            qFilter.and("number", "in",getView().getFormShowParameter().getCustomParam("numbers"));//只选择原设置
        }

        String authType = (String) getView().getFormShowParameter().getCustomParam("authtype");
        // Business auth keeps only records whose type contains 2, 3 or 7 between commas.
        if (StringUtils.equals(AuthTypeEnum.BIZ.getType() + "", authType)) {
            qFilter.and(new QFilter("type", "like", "%,2,%").or("type", "like", "%,3,%").or("type", "like", "%,7,%"));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("epbs_auth_bizset", "id,number,name", qFilter.toArray(), "dseq");
        // Items follow "dseq" order. Each value is the record number lower-cased with the English
        // locale, so the value returned to the parent is lower case.
        List<ComboItem> collect = query.stream().map(e -> new ComboItem(new LocaleString(e.getString("name")), e.getString("number").toLowerCase(Locale.ENGLISH))).collect(Collectors.toList());
        comboEdit.setComboItems(collect);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)){//回传选中的权限类型
            String combofield = (String) this.getModel().getValue("combofield");
            // With no selection nothing is returned and the dialog stays open.
            if (StringUtils.isNotEmpty(combofield)){
                EpbsOperationResult res = new EpbsOperationResult();
                res.setData(combofield);
                getView().returnDataToParent(res);
                getView().close();
            }
        }
    }
}
