/*
 * Implements the member-code hook by returning the member code unchanged, ignoring the dimension.
 */
package kd.epm.epbs.business.log;

/**
 * 多维日志列表的通用处理：成员在多维库中以其编码存放
 */
public class CommonOlapLogListFunction implements IOlapLogListFunction {

    @Override
    public String dealMemberNumber(String dimNumber, String memberNumber) {
        return memberNumber;
    }
}
