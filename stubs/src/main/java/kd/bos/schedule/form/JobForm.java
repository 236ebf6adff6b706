// Stand-in for the Kingdee Cosmic platform: the job service with its progress form. It opens the progress form, runs the
// task on a worker thread of this machine, shows each progress the task feeds back, and when the task ends closes the
// form, returning {"taskinfo": <TaskInfo json>} to the close callback.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    private static final ExecutorService WORKERS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "kd-job");
        t.setDaemon(true);
        return t;
    });

    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_jobprogress");
        parameter.setCaption(info.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(info.getCloseCallBack());
        view.showForm(parameter);
        IFormView progress = view.getView(parameter.getPageId());
        IClientViewProxy client = progress.getService(IClientViewProxy.class);
        TaskInfo taskInfo = new TaskInfo();
        RequestContext context = RequestContext.get();
        try {
            AbstractTask task = (AbstractTask) Class.forName(info.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setProgressListener((percent, desc, data) -> {
                client.addAction("progress", percent + "% " + desc);
                taskInfo.setProgress(percent);
                if (data != null) {
                    taskInfo.setData(JSON.toJSONString(data));
                }
            });
            // Unlike the platform's job service, which hands the task to the scheduler and
            // returns, this stub runs it on one local daemon thread and blocks the caller at
            // run.get() until the task ends.
            Future<?> run = WORKERS.submit(() -> {
                task.execute(context, new HashMap<>(info.getJobInfo().getParams()));
                return null;
            });
            run.get();
            taskInfo.setStatus("COMPLETED");
        } catch (ReflectiveOperationException | InterruptedException e) {
            taskInfo.setStatus("FAILED: " + e.getMessage());
        } catch (ExecutionException e) {
            taskInfo.setStatus("FAILED: " + e.getCause().getMessage());
        }
        taskInfo.setTaskEnd(true);
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", JSON.toJSONString(taskInfo));
        progress.returnDataToParent(result);
        progress.close();
    }
}
