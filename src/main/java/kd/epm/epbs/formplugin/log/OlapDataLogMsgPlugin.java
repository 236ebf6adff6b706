/*
 * Fills the text field "detail" with one OLAP log entry's details when the form is created, using
 * the custom parameters the form was opened with. A "transactionid" is looked up for the cube in
 * "cubeNumber" and its JSON is pretty-printed. Otherwise a "traceid" is turned into labelled text
 * built from its trace log rows. getTraceOpLogService and buildExtendInfo are protected, so
 * subclasses can swap the service or append extra text.
 */
package kd.epm.epbs.formplugin.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.trace.TraceOpLogService;

public class OlapDataLogMsgPlugin extends AbstractFormPlugin {
    protected static String EXTINFO="extinfo";
    //显示日志详情
    @Override
    public void afterCreateNewData( EventObject e )
    {
        super.afterCreateNewData( e );
        Map<String,Object> params = this.getView( ).getFormShowParameter( ).getCustomParams( );
        String cubeNumber = (String) params.get( "cubeNumber" );
        String transactionid=getTransactionid();
        String traceid=getTraceid();
        // The transaction id wins when both ids are present. With neither, the detail field is
        // left unchanged.
        if (StringUtils.isNotEmpty(transactionid)){
            String value=  OlapOpLogHelper.queryTransactionCommandInfo(cubeNumber,transactionid);
            // The JSON is reindented with null-valued keys kept and dates written in date format,
            // so every key appears in the detail.
            JSONObject jsonObject = JSONObject.parseObject( value );
            //value是个json串
            getModel( ).setValue( "detail", JSON.toJSONString( jsonObject,
                    SerializerFeature.PrettyFormat,
                    SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat ) );
        }else if(StringUtils.isNotEmpty(traceid)){
            DynamicObjectCollection doc=getTraceOpLogService().queryTraceOpLogByTraceid( traceid);
            String value=queryDetailByTraceid(traceid,doc);
            getModel( ).setValue( "detail", value );
        }

    }

    protected TraceOpLogService getTraceOpLogService(){
        return TraceOpLogService.getInstance();
    }
    public final Long getModelId(){
        // Custom parameters are cast directly. "KEY_MODEL_ID" must hold a Long and the other two
        // must hold Strings, or a ClassCastException is thrown.
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    public final String getTransactionid(){
        return (String) this.getView().getFormShowParameter().getCustomParam("transactionid");
    }

    public final String getTraceid(){
        return (String) this.getView().getFormShowParameter().getCustomParam("traceid");
    }

    public String queryDetailByTraceid(String traceid, DynamicObjectCollection doc){
        // Each row adds five newline-ended lines: operation name, operation time, trace id,
        // description and detail. Example: two rows give ten lines. Text from buildExtendInfo is
        // appended once after all rows, and a null or empty collection returns an empty string.
        StringBuilder sb=new StringBuilder( );
        if(doc!=null && !doc.isEmpty( )){
            for(DynamicObject obj:doc){
                sb.append( ResManager.loadKDString("操作名称：",
                        "OlapDataLogMsgPlugin_1",
                        "epm-epbs-formplugin", new Object[0] ) ).append( obj.getString( "opname" ) ).append( "\n" );
                sb.append( ResManager.loadKDString("上机操作时间：",
                        "OlapDataLogMsgPlugin_2",
                        "epm-epbs-formplugin", new Object[0] ) ).append( obj.getString( "opdate" ) ).append( "\n" );
                sb.append( "traceid:" ).append( obj.getString( "traceid" ) ).append( "\n" );
                sb.append( ResManager.loadKDString("操作描述：",
                        "OlapDataLogMsgPlugin_3",
                        "epm-epbs-formplugin", new Object[0] ) ).append( obj.getString( "opdesc" ) ).append( "\n" );
                sb.append( ResManager.loadKDString("操作细节：",
                        "OlapDataLogMsgPlugin_4",
                        "epm-epbs-formplugin", new Object[0] ) ).append( obj.getString( "detail" ) ).append( "\n" );
            }
            final String extInfo=buildExtendInfo( doc );
            if(StringUtils.isNotEmpty( extInfo )){
                sb.append( extInfo );
            }
        }
        return sb.toString( );
    }
    /**
     * 构建扩展信息
     */
    protected String buildExtendInfo(DynamicObjectCollection doc){
        // Returns null here, so queryDetailByTraceid appends nothing unless a subclass overrides
        // this method.
        return null;
    }

}
