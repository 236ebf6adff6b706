package kd.epm.epbs.business.log;

/**
 * 多维日志列表的应用扩展：查询日志前对成员编码的处理
 */
public interface IOlapLogListFunction {

    /** 维度成员在多维库中的编码 */
    String dealMemberNumber(String dimNumber, String memberNumber);
}
