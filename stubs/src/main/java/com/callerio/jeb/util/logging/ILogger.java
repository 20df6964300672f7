// Stand-in for the engine's library: a logger obtained from GlobalLog.
package com.callerio.jeb.util.logging;

/**
 * Messages are printf-style formats with their arguments; a message that is not a valid format
 * for its arguments (such as a plain text holding a '%') is printed as it is.
 */
public interface ILogger {
    void debug(String format, Object... args);

    /** Same as info. */
    void i(String format, Object... args);

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);

    /** Log an exception and its stack trace as an error. */
    void catching(Throwable t);

    /** Log an exception and its stack trace as an error, after a message. */
    void catching(Throwable t, String message);

    /** Log an exception and its stack trace at the debug level. */
    void catchingSilent(Throwable t);
}
