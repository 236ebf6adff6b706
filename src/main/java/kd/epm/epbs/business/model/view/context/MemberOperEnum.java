/*
 * In the import, ADD rejects codes that already exist in the view, while ADD_AND_UPDATE updates
 * them.
 */
package kd.epm.epbs.business.model.view.context;

/**
 * 成员保存方式：只新增，或新增并更新已有成员
 */
public enum MemberOperEnum {
    ADD,
    ADD_AND_UPDATE
}
