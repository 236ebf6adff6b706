/*
 * deploy sends name() as the flow type, so the constant names are the values the service receives.
 */
package kd.epm.epdm.business.etl.vo.iscx.flow;

/**
 * 集成服务数据流的启动方式：手工启动的表同步、按调度计划（cron）启动的表同步
 */
public enum FlowType {
    ManualTable,
    TimerTable
}
