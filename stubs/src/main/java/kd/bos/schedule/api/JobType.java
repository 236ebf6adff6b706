// Stand-in for the Kingdee Cosmic platform: when a background job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
