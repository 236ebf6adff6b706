// Stand-in for the Kingdee Cosmic platform: the scheduler; it runs a scheduled task now, in the current request context.
package kd.bos.standin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class Scheduler {

    public static void run(String taskClass, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create task " + taskClass, e);
        }
    }
}
