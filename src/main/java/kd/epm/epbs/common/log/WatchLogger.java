/*
 * Wraps the platform log for one class. The watch flag chosen at construction silences info
 * output, while every error method always logs.
 */
package kd.epm.epbs.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 日志记录器：包装平台日志，可选择是否记录 info
 */
public class WatchLogger {

    private final Log log;

    private final boolean watch;

    /**
     * The constructor is package-private, so instances come from EpbsLogFactory.
     */
    WatchLogger(Class<?> clazz, boolean watch) {
        this.log = LogFactory.getLog(clazz);
        this.watch = watch;
    }

    public void info(String message) {
        if (watch) {
            log.info(message);
        }
    }

    public void error(String message) {
        log.error(message, null);
    }

    public void error(String message, Throwable t) {
        log.error(message, t);
    }

    public void error(Throwable t) {
        log.error(t.getMessage(), t);
    }
}
