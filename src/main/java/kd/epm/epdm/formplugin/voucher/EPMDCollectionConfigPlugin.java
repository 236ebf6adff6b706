/*
 * Lets the user pick a deployed collection task and embeds a child page (form
 * "epdm_collectionparam") in the "param_area" container, with one input for each parameter of the
 * chosen task. On OK, it reads the child page's values, adds the task's primary key under "id",
 * returns the map to the parent and closes. The page cache holds the id of the child page last
 * shown: showSubPage writes it and getSubPageConfig reads it. afterCreateNewData may preset the
 * task from the "id" custom parameter before the first child page is shown, and each later change
 * of the task field rebuilds the child page.
 */
package kd.epm.epdm.formplugin.voucher;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QFilter;
import kd.epm.commo.SubPagePlugin;
import kd.epm.epbs.common.util.D;
import kd.epm.epdm.business.etl.helper.EPDMETLTaskHelper;
import kd.epm.epdm.common.enums.ETLStatusEnum;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 采集任务参数配置-主插件
 *
 */
public class EPMDCollectionConfigPlugin extends AbstractBasePlugIn {

    private static final String COLLECTION_TASK = "collectiontask";

    /**
     * Page-cache key under which showSubPage stores the generated child page id, so the OK click
     * can locate that child view later.
     */
    private static final String SUB_PAGE_ID_CACHE = "subPageId";

    private static final String BTN_OK = "btnok";

    private static final String FLEX_AREA= "paramsetting";

    private static final String PARAM_AREA = "param_area";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);

        BasedataEdit control = (BasedataEdit) this.getControl( COLLECTION_TASK );
        // Read once here, so the F7 filter below always uses the "tartype" value the form was
        // opened with.
        Object dataModeNumber = this.getView().getFormShowParameter().getCustomParam("tartype");

        // Limits the task picker to tasks with status Deployed, and, when "tartype" was passed,
        // also to tasks whose datamodetar equals it.
        control.addBeforeF7SelectListener(evt -> {
            List< QFilter > customQFilters = evt.getCustomQFilters();
            if( null != dataModeNumber ){
                customQFilters.add( new QFilter("datamodetar", "=",dataModeNumber));
            }
            customQFilters.add(new QFilter("status", "=", ETLStatusEnum.Deployed.getNumber()));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Button && BTN_OK.equals(((Button) source).getKey())){
            // Parameter values entered on the child page, as returned by its
            // SubPagePlugin.getData.
            Map< String, Object > map = this.getSubPageConfig();

            Object id = this.getModel().getValue( COLLECTION_TASK );
            // When a task is chosen, a basedata field's value is a DynamicObject; any other value
            // means nothing is selected, so the dialog refuses to return.
            if(!(id instanceof DynamicObject)){
                throw new KDBizException(ResManager.loadKDString("请选择采集任务。","EPMDCollectionConfigPlugin_1","epm-epbs-formplugin",new Object[0]));
            }
            Object pkValue = ((DynamicObject)id).getPkValue();
            map.put("id",pkValue);

            this.getView().returnDataToParent( map );
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label label = this.getControl("labelap");
        String text = ResManager.loadKDString("选择采集任务后动态显示的参数是数据查询所需要的条件，如您输入不合法可能导致您无法采集到所需要的数据，" +
                "参数格式有疑可检查EPM数据中心->集成服务->采集任务->启动方案中的参数绑定","EPMDCollectionConfigPlugin_4","epm-epbs-formplugin",new Object[0]);
        label.setText(text);
        this.getModel().setValue("tiptitle", ResManager.loadKDString("注意事项：","EPMDCollectionConfigPlugin_3","epm-epbs-formplugin",new Object[0]));
        // The preset id arrives as a custom parameter and D.l turns it into a long; only a
        // positive id preselects a task.
        long id = D.l( this.getView().getFormShowParameter().getCustomParam("id") );
        if(id > 0){
            this.getModel().setValue(COLLECTION_TASK,id);
        }
        showSubPage();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if(COLLECTION_TASK.equals(name)){
            this.showSubPage();
        }
    }

    private void showSubPage(){
        Map<String, String> dynamicField = getDynamicField();
        boolean noParam = dynamicField.isEmpty();
        // With no parameters the "paramsetting" area is hidden, but the child page is still opened
        // below.
        this.getView().setVisible(!noParam,FLEX_AREA);
        String formId = "epdm_collectionparam";
        // A random 10-character suffix gives each call its own page id; the cache keeps only the
        // latest one, so OK reads from the child page shown last.
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(PARAM_AREA);
        formShowParameter.setFormId(formId);
        formShowParameter.setPageId(pageId);
        FormShowParameter customParam = this.getView().getFormShowParameter();
        // Hands the parameter key-to-name map to the child page as custom parameters, which that
        // page reads back as its field list; the child also takes this form's status.
        formShowParameter.getCustomParams().putAll(dynamicField);
        formShowParameter.setStatus(customParam.getStatus());
        this.getPageCache().put(SUB_PAGE_ID_CACHE, pageId);
        this.getView().showForm(formShowParameter);
    }

    private Map<String,Object> getSubPageConfig(){
        String subPageId = this.getPageCache().get(SUB_PAGE_ID_CACHE);
        if(subPageId == null){
            return Collections.emptyMap();
        }
        // When no child view exists under the cached id, no values are returned.
        IFormView cv = this.getView().getView(subPageId);
        if(cv == null){
            return Collections.emptyMap();
        }
        FormViewPluginProxy proxy = cv.getService(FormViewPluginProxy.class);
        // Uses the first plugin on the child page that implements SubPagePlugin; if there is none,
        // it throws an error.
        SubPagePlugin subPagePlugin = proxy.getPlugIns().stream()
                .filter(plugin -> SubPagePlugin.class.isAssignableFrom(plugin.getClass()))
                .map(SubPagePlugin.class::cast)
                .findFirst().orElseThrow(() -> new KDBizException(
                        ResManager.loadKDString("%1$s执行参数子页面页面插件未实现接口：SubPagePlugin","EPMDCollectionConfigPlugin_2",
                                "epm-epbs-formplugin",new Object[0])));

        return subPagePlugin.getData();
    }

    /**
     * 获取所有的动态参数字段
     * @return Key = 字段Name(与前端控件的key一致) Value = 字段名称
     */
    private Map<String, String> getDynamicField() {
        // Any failure while loading the task's parameters is treated the same as having no
        // parameters, which hides the parameter area.
        try {
            Object id = this.getModel().getValue( COLLECTION_TASK );
            if(!(id instanceof DynamicObject)){
                return Collections.emptyMap();
            }
            Object pkValue = ((DynamicObject)id).getPkValue();
            return EPDMETLTaskHelper.getNumberNameMapById( pkValue );
        } catch (Exception e) {
            return Collections.emptyMap();
        }
    }
}
