/*
 * Describes which systems a user may pick, and turns that scope into a query filter through
 * genQFilter. ModelListHelper fills it from the page's application and the user's rights. It is
 * serializable, so it can travel to the list page as a custom parameter.
 */
package kd.epm.epbs.business.bd.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 体系选择的范围：可选的应用，及用户管理的体系
 */
public class ModelF7ParamContext implements Serializable {

    /** 只能选择自己管理的体系 */
    private boolean onlyManager;

    /** 用户管理的体系 */
    private Set<Long> limitedModelIds = new HashSet<>();

    /** 体系所属应用，空为全部应用 */
    private Set<String> queryAppTypes = new HashSet<>();

    /** 选择体系的业务对象 */
    private String entityNumber;

    public boolean isOnlyManager() {
        return onlyManager;
    }

    /** 只能选择自己管理的体系 */
    public void setOnlyManager() {
        this.onlyManager = true;
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }

    public Set<Long> getLimitedModelIds() {
        return limitedModelIds;
    }

    public void setLimitedModelIds(Set<Long> limitedModelIds) {
        this.limitedModelIds = limitedModelIds;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<String> getQueryAppTypes() {
        return queryAppTypes;
    }

    public void setQueryAppTypes(Set<String> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    /**
     * Starts from id != 0 and narrows it in two ways. When onlyManager is set, it keeps only the
     * ids in limitedModelIds. When application types are given, it requires appnums to contain at
     * least one of them. For example, types {x, y} add (appnums like %x% or appnums like %y%).
     */
    public QFilter genQFilter() {
        QFilter filter = new QFilter("id", "!=", 0L);
        if (onlyManager) {
            filter.and("id", "in", limitedModelIds);
        }
        if (!queryAppTypes.isEmpty()) {
            QFilter apps = null;
            for (String app : queryAppTypes) {
                // Substring match, so an application code is found anywhere inside the appnums
                // text.
                QFilter one = new QFilter("appnums", "like", "%" + app + "%");
                apps = apps == null ? one : apps.or(one);
            }
            filter.and(apps);
        }
        return filter;
    }
}
