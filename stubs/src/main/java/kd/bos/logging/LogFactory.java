// Stand-in for the Kingdee Cosmic platform: loggers on java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message, Object detail) {
                logger.log(Level.SEVERE, message + " " + detail);
            }

            @Override
            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            @Override
            public void error(Throwable t) {
                logger.log(Level.SEVERE, t.getMessage(), t);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void warn(String message, Object... args) {
                logger.warning(args.length == 0 ? message : message + " " + java.util.Arrays.toString(args));
            }
        };
    }
}
