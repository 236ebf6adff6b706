/*
 * Looks up the smallest model id that the F7 context's filter allows, returning 0 when none match.
 */
package kd.epm.epbs.business.userSelect;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.model.ModelF7ParamContext;

/**
 * 用户可选的数据
 */
public class UserQuerySelectHelper {

    /**
     * 用户可选的第一个体系，没有时为 0
     */
    public static Long getRandomModelId(ModelF7ParamContext ctx) {
        // Ordered by id, so the first row holds the smallest id.
        DynamicObjectCollection models = QueryServiceHelper.query("epbs_model", "id", ctx.genQFilter().toArray(), "id");
        return models.isEmpty() ? 0L : models.get(0).getLong("id");
    }
}
