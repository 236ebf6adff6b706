// Stand-in for the Kingdee Cosmic platform: the state of a background task as its progress page returns it.
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    /** the task's result, JSON */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
