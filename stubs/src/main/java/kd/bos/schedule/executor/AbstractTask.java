// Stand-in for the Kingdee Cosmic platform: a scheduled task; the stand-in scheduler (kd.bos.standin.Scheduler) runs it.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;
}
