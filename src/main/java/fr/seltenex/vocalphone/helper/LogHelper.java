/*
 * Wraps android.util.Log so that each message is tagged with the caller's simple class name and
 * prefixed with the caller's method name, both read from the current thread's stack trace. Each
 * public level method first builds the tag, checks Log.isLoggable for that tag and level, and only
 * then formats and writes the message. wtf and exception are gated on the ERROR level.
 */
package fr.seltenex.vocalphone.helper;

import android.util.Log;

public class LogHelper {

    /**
     * Generates a message with the method/function information from where the
     * message have been generated
     *
     * @param message
     * @return
     */
    private static String generateMessage(String message) {
        // Index 4 depends on a fixed call depth: it reaches past this method and the public level
        // method that called it, so calling this from any other depth names a different frame.
        return String.format("%s()=>%s", Thread.currentThread().getStackTrace()[4].getMethodName(), message);
    }

    /**
     * The tag will be the simple and cannonical class name
     *
     * @return
     */
    private static String getTag() {
        String fullClassName = Thread.currentThread().getStackTrace()[4].getClassName();
        String tag = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
        // Long class names are cut to their first 22 characters, which keeps the tag short enough
        // for Log.isLoggable's tag length limit on older Android versions.
        if (tag.length() > 22) {
            tag = tag.substring(0, 22);
        }

        return tag;
    }

    public static void debug(String message) {
        String tag = getTag();
        // The level check comes first, so the stack walk and formatting are skipped when the level
        // is suppressed.
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, generateMessage(message));
        }
    }

    public static void warn(String message) {
        String tag = getTag();
        if (Log.isLoggable(tag, Log.WARN)) {
            Log.w(tag, generateMessage(message));
        }
    }

    public static void info(String message) {
        String tag = getTag();
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, generateMessage(message));
        }
    }

    public static void error(String message) {
        String tag = getTag();
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.e(tag, generateMessage(message));
        }
    }

    public static void wtf(String message) {
        String tag = getTag();
        if (Log.isLoggable(tag, Log.ERROR)) {
            Log.wtf(tag, LogHelper.generateMessage(message));
        }
    }

    public static void exception(Exception e) {
        String tag = getTag();
        if (Log.isLoggable(tag, Log.ERROR)) {
            // If the exception has no message, String.format writes "null" after the arrow.
            Log.e(tag, LogHelper.generateMessage(e.getMessage()), e);
        }
    }
}
