/*
 * Checks, when a form is about to open, whether the current user may open a form reserved for
 * administrators.
 */
package kd.epm.epbs.formplugin.permission.admin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;

/**
 * 体系管理员校验
 */
public class ModelAdminAssignHelper {

    /**
     * 只有系统管理员或体系管理员能打开表单
     */
    public static boolean validateModelAdmin(PreOpenFormEventArgs e) {
        long userId = RequestContext.get().getCurrUserId();
        // A system administrator passes at once. Any other user passes only if they administer at
        // least one model. Otherwise the open is cancelled with a message and false is returned.
        if (PermissionServiceHelper.isAdminUser(userId) || !ModelPermHelper.getAdminModelIds(userId).isEmpty()) {
            return true;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("您不是任何体系的管理员，请联系管理员。", "ModelAdminAssignHelper_1", "epm-epbs-formplugin", new Object[0]));
        return false;
    }
}
