package kd.epm.commo;

import java.util.Map;

/**
 * Sub-page contract: the shape of the returned map depends on the page's data model, as listed on
 * getData.
 */
public interface SubPagePlugin {

	/**
	 * 返回页面数据：data ----- 页面支持的数据类型 Single数据模型，data为JSONObject(给前台的数据）， 格式{o_key:{key:vlaue}}，
	 * Static不需要返回数据 Dynamic数据模型，data为List<JSONObject>，list中每个JSONObject格式同Single Layout模型，data格式:{o_key:[{column_content.id:value},{column_content.text:value}]}
	 * dynlayout模型，data格式：{o_key:[{id:value},{text:value}]}
	 * 明细、树表模型，data格式：{o_key:{num}}
	 * 页面上用到前台组件的data格式为：{o_key:{data:value,viewselect:false,viewselect_check:false}}
	 */
	public Map<String,Object> getData();
}
