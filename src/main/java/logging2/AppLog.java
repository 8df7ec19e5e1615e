package logging2;

import logapi.Logger;

import logevent.LogLevel;

public abstract class AppLog {

    public static void debug(Logger logger, String msg) {
        dispatch(LogLevel.DEBUG, logger, msg);
    }

    public static void debugWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(LogLevel.DEBUG, logger, format, obj);
    }

    public static void debugWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(LogLevel.DEBUG, logger, format, obj1, obj2);
    }

    public static void errorWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(LogLevel.ERROR, logger, format, obj);
    }

    public static void infoWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(LogLevel.INFO, logger, format, obj1, obj2);
    }

    public static void traceWithArg(Logger logger, String format, Object obj) {
        dispatchWithArg(LogLevel.TRACE, logger, format, obj);
    }

    public static void traceWithArgs(Logger logger, String format, Object obj1, Object obj2) {
        dispatchWithArgs(LogLevel.TRACE, logger, format, obj1, obj2);
    }

    private static void dispatch(LogLevel level, Logger logger, String msg) {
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

    private static void dispatchWithArg(LogLevel level, Logger logger, String format, Object obj) {
        switch (level) {
            case TRACE:
                logger.traceWithArg(format, obj);
                break;
            case DEBUG:
                logger.debugWithArg(format, obj);
                break;
            case INFO:
                logger.infoWithArg(format, obj);
                break;
            case WARN:
                logger.warnWithArg(format, obj);
                break;
            case ERROR:
                logger.errorWithArg(format, obj);
                break;
        }
    }

    private static void dispatchWithArgs(LogLevel level, Logger logger, String format, Object obj1, Object obj2) {
        switch (level) {
            case TRACE:
                logger.traceWithArgs(format, obj1, obj2);
                break;
            case DEBUG:
                logger.debugWithArgs(format, obj1, obj2);
                break;
            case INFO:
                logger.infoWithArgs(format, obj1, obj2);
                break;
            case WARN:
                logger.warnWithArgs(format, obj1, obj2);
                break;
            case ERROR:
                logger.errorWithArgs(format, obj1, obj2);
                break;
        }
    }
}
