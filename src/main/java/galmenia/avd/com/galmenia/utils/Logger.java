/*
 * Static logging entry points that take a tag, a message and optionally an exception. Every body
 * is empty, so calls from the other helpers produce no output, although callers still build their
 * message strings before calling.
 */
package galmenia.avd.com.galmenia.utils;

/**
 * Logging facade; all methods are no-ops.
 */
public class Logger {

    public static void logVerbose(String tag, String message){
    }

    public static void logVerboseWithException(String tag, String message, Exception ex){
    }

    public static void logError(String tag, String message){
    }

    public static void logErrorWithException(String tag, String message, Exception ex){
    }

    public static void logException(String tag, Exception ex){
    }

    public static void logInfo(String tag, String message){
    }

    public static void logDebug(String tag, String message){
    }

    public static void logWarning(String tag, String message){
    }
}
