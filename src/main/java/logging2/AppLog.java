/*
 * Static helpers that log a message at a fixed SLF4J level, with zero, one or two format
 * arguments. Each public method names its level and passes it to a private dispatcher. The
 * dispatcher switches on the Level and calls the matching Logger method.
 */
package logging2;

import org.slf4j.Logger;

import org.slf4j.event.Level;

public abstract class AppLog {

    public static void debug(Logger logger, String msg) {
        dispatch(Level.DEBUG, logger, msg);
    }

    /**
     * The format uses SLF4J {} placeholders, and obj fills the first one.
     */
    public static void debugWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(Level.DEBUG, logger, format, obj);
    }

    public static void debugWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(Level.DEBUG, logger, format, obj1, obj2);
    }

    public static void errorWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(Level.ERROR, logger, format, obj);
    }

    public static void infoWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(Level.INFO, logger, format, obj1, obj2);
    }

    public static void traceWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(Level.TRACE, logger, format, obj);
    }

    public static void traceWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(Level.TRACE, logger, format, obj1, obj2);
    }

    /**
     * The switch covers all five SLF4J levels; the logger still decides whether the level is
     * enabled.
     */
    private static void dispatch(Level level, Logger logger, String msg) {
        switch (level) {
            case TRACE:
                logger.trace(msg);
                break;
            case DEBUG:
                logger.debug(msg);
                break;
            case INFO:
                logger.info(msg);
                break;
            case WARN:
                logger.warn(msg);
                break;
            case ERROR:
                logger.error(msg);
                break;
        }
    }

    /**
     * Passing the format and argument separately lets SLF4J skip building the message when the
     * level is disabled.
     */
    private static void dispatchWithArg(Level level, Logger logger, String format, Object obj) {
        switch (level) {
            case TRACE:
                logger.trace(format, obj);
                break;
            case DEBUG:
                logger.debug(format, obj);
                break;
            case INFO:
                logger.info(format, obj);
                break;
            case WARN:
                logger.warn(format, obj);
                break;
            case ERROR:
                logger.error(format, obj);
                break;
        }
    }

    /**
     * Two-argument variant. When the format has more placeholders than arguments, SLF4J leaves the
     * extra ones as written.
     */
    private static void dispatchWithArgs(Level level, Logger logger, String format, Object obj1, Object obj2) {
        switch (level) {
            case TRACE:
                logger.trace(format, obj1, obj2);
                break;
            case DEBUG:
                logger.debug(format, obj1, obj2);
                break;
            case INFO:
                logger.info(format, obj1, obj2);
                break;
            case WARN:
                logger.warn(format, obj1, obj2);
                break;
            case ERROR:
                logger.error(format, obj1, obj2);
                break;
        }
    }
}
