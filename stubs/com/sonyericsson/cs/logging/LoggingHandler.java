// Stand-in for the maker's logging library, over java.util.logging.
package com.sonyericsson.cs.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LoggingHandler {

    public static LoggerInterface createLogger() {
        Logger vLogger = Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .getCallerClass().getName());
        return new LoggerInterface() {
            public void debug(String pMessage) {
                vLogger.logp(Level.FINE, vLogger.getName(), null, pMessage);
            }

            public void trace(String pMessage, Throwable pThrowable) {
                vLogger.logp(Level.FINEST, vLogger.getName(), null, pMessage, pThrowable);
            }

            public void info(String pMessage) {
                vLogger.logp(Level.INFO, vLogger.getName(), null, pMessage);
            }
        };
    }
}
