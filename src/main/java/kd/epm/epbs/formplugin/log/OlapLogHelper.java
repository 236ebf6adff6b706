/*
 * Static helpers for OLAP log pages. They expand dimension-member choices into every combination,
 * look up a model's dataset numbered "default", read the log page size setting, and open the log
 * detail child page inside a container of the calling form. The helpers keep no state of their
 * own, though openChildPage writes the new page id into the caller's page cache under
 * "childPageId".
 */
package kd.epm.epbs.formplugin.log;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.formplugin.log.olap.OlapLogNewPlugin;

import org.apache.commons.lang.RandomStringUtils;

public class OlapLogHelper {

    protected final static Log log = LogFactory.getLog(OlapLogHelper.class);

    /**
     * map成员笛卡尔积
     * @param dimMemberMap
     * @return
     */
    public static List<Map<String,String>> cartesianDimMember(Map<String, List<String>> dimMemberMap){
        // Each member is tagged with its dimension as "dim@@member" so that, after Guava's
        // cartesianProduct, each pair can be split back into a map entry. Example: {A:[a1,a2],
        // B:[b1]} gives [{A=a1,B=b1},{A=a2,B=b1}]. An empty input map yields one empty map, and
        // any empty member list yields no combinations.
        String sep = "@@";
        //get dimMemberList List(L1, price), List(L2, dev), List(L3, test)
        List<List<String>> list = Lists.newArrayListWithExpectedSize(dimMemberMap.size());
        for(Map.Entry<String,List<String>> entry : dimMemberMap.entrySet()){
            list.add(entry.getValue().stream().map(e-> Joiner.on(sep).join(entry.getKey(),e)).collect(Collectors.toList()));
        }
        //cartesianProduct: get (L1, L2, L3); (L1, L2, test); (L1, price, test); (L1, price, L3);
        List<Map<String,String>> dimMemberGroups = Lists.cartesianProduct(list).stream().map(e -> e.stream().collect(
                Collectors.toMap( e1->e1.split( sep )[0], e1->e1.split( sep )[1] ) )).collect(Collectors.toList());
        return dimMemberGroups;
    }

    /**
     * 获取默认 数据集
     */
    @Deprecated
    public static Long getDefaultDatasetId(Long modelId, String entityId){
        // Returns the id of the row in entityId whose model matches and whose number is "default",
        // or null when there is no such row.
        QFilter qFilter=new QFilter( "model","=",modelId );
        //默认数据集固定编码
        qFilter.and( "number","=","default" );
        DynamicObject datasetDoj= QueryServiceHelper.queryOne( entityId,"id",qFilter.toArray() );
        Long datasetId=null!=datasetDoj? datasetDoj.getLong( "id" ):null;
        return datasetId;
    }

    public static int getPageSize(){
        // Reads the integer setting "POlapLogPageSize" through ParamSettingServiceHelper and
        // returns it unchanged.
        int pageSize = ParamSettingServiceHelper.getInt(0L,"POlapLogPageSize");
        return pageSize;
    }


    /**
     * 打开日志记录 明细
     * @param plugin
     * @param modelid
     * @param consumer
     */
    public static void openChildPage(AbstractFormPlugin plugin, long modelid, Consumer<FormShowParameter> consumer) {

        String formId = "epbs_olap_log_inh";
        // The app number is the model's source app for a nonzero model, otherwise the caller's app
        // id, falling back to EPBS when empty. Example: a CM app gives "bcm_olap_log_inh" and an
        // EB app gives "eb_olap_log_inh". Any other app keeps "epbs_olap_log_inh", and only that
        // form gets OlapLogNewPlugin attached.
        String appnum=null;
        if(modelid!=0L){
            appnum = ModelCacheHelper.getModel(modelid).getSrcAppNum();
        }else {
            appnum =plugin.getView().getFormShowParameter().getAppId();
        }
        if (StringUtils.isEmpty(appnum)) {
            appnum = AppTypeEnum.EPBS.getAppNum();
        }
        if (AppTypeEnum.isEbApp( appnum ) ){
            formId = "eb_olap_log_inh";
        }else if (AppTypeEnum.isCMApp(appnum)) {
            formId ="bcm_olap_log_inh";
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setTargetKey( "flexpanelap" );
        showParameter.getOpenStyle().setShowType( ShowType.InContainer );
        // The page id is the form id plus ten random alphanumeric characters, so repeated opens
        // get distinct pages. It is cached as "childPageId" so the caller can find the child
        // later.
        String pageId = formId + RandomStringUtils.randomAlphanumeric( 10 );
        showParameter.setFormId(formId);
        showParameter.setPageId( pageId );
        plugin.getView().getPageCache().put( "childPageId",pageId );
        showParameter.setStatus( OperationStatus.ADDNEW );
        // Every custom parameter of the caller is copied first, then "KEY_MODEL_ID" is set,
        // replacing any copied value.
        plugin.getView()
                .getFormShowParameter()
                .getCustomParams()
                .forEach( ( k, v ) -> showParameter.setCustomParam( k, v ) );
        showParameter.setCustomParam("KEY_MODEL_ID",modelid);
        if(formId.equals("epbs_olap_log_inh")){
            showParameter.addCustPlugin(OlapLogNewPlugin.class.getName());
        }

        showParameter.setSendToClient( true );
        showParameter.setCloseCallBack( new CloseCallBack( plugin, "closePage" ) );
        // The consumer gets the last chance to adjust the parameter before showForm. Closing the
        // child calls back into the plugin with key "closePage".
        if(consumer!=null){
            consumer.accept(showParameter);
        }
        plugin.getView().showForm( showParameter );

    }

}
