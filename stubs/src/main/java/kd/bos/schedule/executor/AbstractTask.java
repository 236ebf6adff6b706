// Stand-in for the Kingdee Cosmic platform: a scheduled or background task; the stand-in scheduler (kd.bos.standin.Scheduler)
// or the job service (kd.bos.schedule.form.JobForm) runs it; progress fed back goes to whoever listens.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** hears the progress a task feeds back: percent, description, custom data */
    public interface ProgressListener {
        void progress(int percent, String desc, Map<String, Object> customData);
    }

    private ProgressListener progressListener;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (progressListener != null) {
            progressListener.progress(percent, desc, customData);
        }
    }
}
