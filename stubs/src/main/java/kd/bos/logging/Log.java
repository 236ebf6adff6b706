// Stand-in for the Kingdee Cosmic platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message, Throwable t);

    void error(String message, Object detail);

    void error(Throwable t);

    void error(String message);

    void warn(String message, Object... args);
}
