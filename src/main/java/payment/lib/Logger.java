/*
 * Routes the library's log lines to android.util.Log through Channel objects that each carry a
 * fixed tag. The static helpers all use the shared logger, while Errors writes to a separate tag.
 * Callers need no instance, and nothing is buffered or filtered here.
 */
package payment.lib;

import android.util.Log;

/**
 * The SDK's log. The static methods and the shared {@link #logger} write to android.util.Log under
 * the tag "MpLib"; {@link Errors} keeps its own tag for failures of the dialog builders.
 */
public class Logger {

    /**
     * One shared channel, so every static helper below logs under the same tag.
     */
    public static final Channel logger = new Channel("MpLib");

    public static void debug(String message) {
        logger.debug(message);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void warn(String message) {
        logger.warn(message);
    }

    public static void warn(String message, Throwable t) {
        logger.warn(message, t);
    }

    public static void error(Throwable t) {
        // String.valueOf turns a null message into the text "null" instead of passing null as the
        // log text.
        logger.error(String.valueOf(t.getMessage()), t);
    }

    public static void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public static void logError(String message) {
        logger.error(message);
    }

    public static void logException(Throwable t) {
        // The message is fixed, so the throwable's own message and stack trace carry the detail.
        logger.error("Unexpected exception", t);
    }

    /**
     * Writes every line under one tag.
     */
    public static class Channel {
        private final String tag;

        public Channel(String tag) {
            this.tag = tag;
        }

        public void debug(String message) {
            Log.d(tag, message);
        }

        public void info(String message) {
            Log.i(tag, message);
        }

        public void info(String message, Throwable t) {
            Log.i(tag, message, t);
        }

        public void warn(String message) {
            Log.w(tag, message);
        }

        public void warn(String message, Throwable t) {
            Log.w(tag, message, t);
        }

        public void error(String message) {
            Log.e(tag, message);
        }

        public void error(String message, Throwable t) {
            Log.e(tag, message, t);
        }
    }

    /**
     * Failures of the dialog builders, which go on with what they could read.
     */
    public static class Errors {
        /**
         * A separate tag lets builder failures be filtered apart from the main log.
         */
        private static final Channel channel = new Channel("MpLib.Errors");

        public static void log(String message) {
            channel.error(message);
        }
    }
}
