/*
 * Sorts form ids into new budget page groups and decides whether the environment counts as new
 * budget. isNewEbPage accepts any id that ends in _nbg or appears in a fixed list, while the two
 * public sets back the narrower bgrp checks. isNewEb queries models whose source app is EB or BG
 * and stores the boolean in ThreadCache under one key, so later calls on the same thread reuse it.
 */
package kd.epm.epbs.formplugin.permission.fun.util;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class NewEbAppUtil {

    //新预算使用的动态表单编码
    private static final List<String> specialNewEbPage = Arrays.asList(
            "bgm_adjustrule",
            "eb_approvebill",
            "eb_currconvertupdate",
            "bgm_adjustbill",
            "bgm_adjpstbill",
            "eb_approvaltypelist_new",
            "eb_centralrela_setting",
            "eb_bailorg_modify",
            "bgc_recipientmapping",
            "bgc_controlwarnningscheme",
            "eb_predict_param",
            "bgm_rptpreparation",
            "eb_executeanalyselist",
            "bgm_report_share_list",
            "eb_execanalysereport",
            "eb_diffanalysis",
            "eb_relexecuterecord"
    );
    //新预算准入页面
    public static final Set<String> bgrpNewEbPage= Sets.newHashSet("bgm_rptpreparation","eb_approvebill","eb_execanalysereport",
            "eb_diffanalysis","eb_relexecuterecord","eb_executeanalyselist","bgm_report_share_list","bgm_adjustbill","bgm_adjpstbill");

    //新预算下的模型页面
    public static final Set<String> bgrpEbModelPage= Sets.newHashSet("eb_executetask","eb_approvebill","eb_execanalysereport",
            "eb_diffanalysis","eb_relexecuterecord","bgm_rptpreparation","bgm_report_share_list","eb_executeanalyselist","bgm_adjustbill","bgm_adjpstbill");

    public static boolean isNewEbPage(String entityId){
        // For example, "xx_nbg" returns true through its suffix, and "eb_executetask" returns
        // false because it is only in bgrpEbModelPage.
        if(entityId.endsWith("_nbg") || specialNewEbPage.contains(entityId)){
            return true;
        }else{
            return false;
        }
    }

    public static boolean isBgrpNewEbPage(String entityId){
        return bgrpNewEbPage.contains(entityId);
    }

    /**
     * This set adds eb_executetask to the bgrpNewEbPage ids and leaves out no id of that set.
     */
    public static boolean isBgrpEbModelPage(String entityId){
        return bgrpEbModelPage.contains(entityId);
    }

    /**
     * 是否是新预算
     */
    public static boolean isNewEb(){
        return (boolean) ThreadCache.get("NewEbAppUtil.isNewEb",() ->{
            boolean isNewEb = false;
            // Queries only models whose srcappnum is the EB or the BG app number.
            DynamicObjectCollection models = ModelUtil.queryEpbsModel(new QFilter("srcappnum", "in", Sets.newHashSet(AppTypeEnum.EB.getAppNum(),AppTypeEnum.BG.getAppNum())));
            if(CollectionUtils.isEmpty(models)) {
                // When neither app has a model, the environment is treated as new budget.
                isNewEb = true;
            }else{
                // Otherwise the result is true only if at least one BG model exists; if every
                // model is from EB, the result is false.
                DynamicObject dyn = models.stream().filter(e -> Objects.equals(AppTypeEnum.BG.getAppNum(),e.getString("srcappnum"))).findFirst().orElseGet(() -> null);
                isNewEb =  null != dyn;
            }
            return  isNewEb;
        });
    }


}
