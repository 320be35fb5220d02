// Stand-in for the maker's logging library.
package com.sonyericsson.cs.logging;

public interface LoggerInterface {

    void debug(String pMessage);

    void trace(String pMessage, Throwable pThrowable);

    void info(String pMessage);
}
