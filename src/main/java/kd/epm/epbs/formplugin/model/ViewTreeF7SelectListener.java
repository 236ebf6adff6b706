/*
 * Prepares the F7 selection list for a view field. If no dimension was given, it shows a tip and
 * cancels the popup. Otherwise it passes bizModelId and dimensionId as custom parameters, which
 * ViewTreeListF7Plugin reads, and preselects any stored rows.
 */
package kd.epm.epbs.formplugin.model;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 参数框的选择触发
 */
public class ViewTreeF7SelectListener implements BeforeF7SelectListener {

    private final AbstractFormPlugin formPlugin;

    /**
     * Fixed at construction, so a different dimension needs a new listener.
     */
    private final Long dimensionId;

    /**
     * When set, these rows are preselected in the popup; null skips preselection.
     */
    private Object[] selectRows;

    private Long bizModelId;


    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public ViewTreeF7SelectListener(AbstractFormPlugin formPlugin, Long dimensionId) {
        this.formPlugin = formPlugin;
        this.dimensionId = dimensionId;
    }

    public Object[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(Object[] selectRows) {
        this.selectRows = selectRows;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 判断是否选择了维度
        if (IDUtils.isNull(dimensionId)) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "ViewTreeF7SelectListener_1", "epm-epbs-formplugin"));
            e.setCancel(true);
            return;
        }
        // 设置参数
        e.getFormShowParameter().setCustomParam("bizModelId", bizModelId);
        e.getFormShowParameter().setCustomParam("dimensionId", dimensionId);
        if (selectRows != null) {
            // The cast requires the popup to be a list form whenever selectRows is set.
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            listShowParameter.setSelectedRows(selectRows);
        }
    }
}
