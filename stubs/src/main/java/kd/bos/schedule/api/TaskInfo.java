// Stand-in for the Kingdee Cosmic platform: the state of a background task as its progress page returns it: whether it
// ended, its status and progress, and the data it fed back.
package kd.bos.schedule.api;

public class TaskInfo {
    private boolean taskEnd;
    private String status;
    private int progress;
    private String data;

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** the task's result, JSON */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
