/*
 * Creates a WatchLogger for a class on each call; the one-argument form enables info output.
 */
package kd.epm.epbs.common.log;

/**
 * 日志记录器工厂
 */
public class EpbsLogFactory {

    public static WatchLogger getWatchLogInstance(Class<?> clazz) {
        return getWatchLogInstance(true, clazz);
    }

    /**
     * @param watch 是否记录 info 日志
     */
    public static WatchLogger getWatchLogInstance(boolean watch, Class<?> clazz) {
        // Passing false gives a logger whose info calls do nothing while errors are still written.
        return new WatchLogger(clazz, watch);
    }
}
