// Stand-in for the Kingdee Cosmic platform: a progress bar; once started the client asks its listeners for the progress
// again and again (the form host does, after each command) until it is stopped.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void setPercent(int percent) {
        setPercent(percent, null);
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        this.text = text;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** One poll of the client: the listeners tell the progress. */
    public void poll() {
        ProgressEvent e = new ProgressEvent(this, percent);
        new ArrayList<>(progressListeners).forEach(l -> l.onProgress(e));
        percent = e.getProgress();
    }

    @Override
    public String shown() {
        return percent + "%" + (text == null ? "" : " " + text) + (started ? "" : " (stopped)");
    }
}
