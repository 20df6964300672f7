// Stand-in for the engine's library: the global logging facility.
package com.callerio.jeb.util.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Each record is written as "[X] message", where X is the letter of its level, to stderr and to
 * every destination added with addDestination. A record is written when its level is at least
 * the logger's own level (or the global level, for a logger made without one) and at least the
 * level of every global filter whose prefix starts the logger's name.
 */
public class GlobalLog {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_TRACE = 10;
    public static final int LEVEL_DEBUG = 20;
    public static final int LEVEL_INFO = 30;
    public static final int LEVEL_WARN = 40;
    public static final int LEVEL_ERROR = 50;
    public static final int LEVEL_CATASTROPHIC = 60;

    /** Names of the levels, from the lowest. */
    public static final List<String> LEVEL_NAMES = List.of("ALL", "TRACE", "DEBUG", "INFO", "WARN", "ERROR",
            "CATASTROPHIC");
    private static final int[] LEVELS = {LEVEL_ALL, LEVEL_TRACE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARN, LEVEL_ERROR,
            LEVEL_CATASTROPHIC};
    /** Prefix letter of each level (ALL has none). */
    private static final String LETTERS = "?TDIWEC";

    private static volatile int globalLevel = LEVEL_INFO;
    private static final Map<String, Integer> filters = new ConcurrentHashMap<>();
    private static final List<Consumer<String>> destinations = new CopyOnWriteArrayList<>();

    /** The root logger, named "". */
    public static ILogger getLogger() {
        return new Logger("", -1);
    }

    public static ILogger getLogger(Class<?> c) {
        return new Logger(c.getName(), -1);
    }

    /** A logger with its own level, used instead of the global level. */
    public static ILogger getLogger(Class<?> c, int level) {
        return new Logger(c.getName(), level);
    }

    /** The level of the loggers made without one of their own. */
    public static void setGlobalLevel(int level) {
        globalLevel = level;
    }

    /** Records of loggers whose name starts with the prefix ("" for all) need at least that level. */
    public static void addGlobalFilter(String prefix, int level) {
        filters.put(prefix, level);
    }

    public static void removeGlobalFilter(String prefix) {
        filters.remove(prefix);
    }

    /**
     * Add a destination: it receives the text of each written record, ending with a line break
     * (a record with a stack trace spans several lines). It is called on the logging thread.
     */
    public static void addDestination(Consumer<String> destination) {
        destinations.add(destination);
    }

    public static void removeDestination(Consumer<String> destination) {
        destinations.remove(destination);
    }

    /** The name of a level, or null if it has none. */
    public static String levelToString(int level) {
        for(int i = 0; i < LEVELS.length; i++) {
            if(LEVELS[i] == level) {
                return LEVEL_NAMES.get(i);
            }
        }
        return null;
    }

    /** The level of a name (any case), or -1 if there is none. */
    public static int parseLevel(String name) {
        for(int i = 0; i < LEVELS.length; i++) {
            if(LEVEL_NAMES.get(i).equalsIgnoreCase(name)) {
                return LEVELS[i];
            }
        }
        return -1;
    }

    /** The level of a record's prefix letter ('I' for info...), or -1 if there is none. */
    public static int getLevelFromPrefixLetter(char c) {
        int i = LETTERS.indexOf(c);
        return i <= 0 ? -1 : LEVELS[i];
    }

    private static char prefixLetter(int level) {
        // a level between two named ones takes the letter of the lower one
        int idx = 0;
        for(int i = 1; i < LEVELS.length; i++) {
            if(level >= LEVELS[i]) {
                idx = i;
            }
        }
        return LETTERS.charAt(Math.max(idx, 1));
    }

    private static class Logger implements ILogger {
        private final String name;
        private final int level;

        Logger(String name, int level) {
            this.name = name;
            this.level = level;
        }

        private boolean isEnabled(int msgLevel) {
            if(msgLevel < (level >= 0 ? level : globalLevel)) {
                return false;
            }
            for(Map.Entry<String, Integer> e : filters.entrySet()) {
                if(name.startsWith(e.getKey()) && msgLevel < e.getValue()) {
                    return false;
                }
            }
            return true;
        }

        private void log(int msgLevel, Throwable t, String format, Object... args) {
            if(!isEnabled(msgLevel)) {
                return;
            }
            String msg = format;
            if(format != null) {
                try {
                    msg = String.format(format, args);
                }
                catch(IllegalFormatException e) {
                    // e.g. a plain text holding a '%': kept as it is
                    msg = args == null || args.length == 0 ? format : format + " " + Arrays.asList(args);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(prefixLetter(msgLevel)).append("] ");
            if(msg != null) {
                sb.append(msg);
            }
            if(t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                if(msg != null) {
                    sb.append('\n');
                }
                sb.append(sw.toString().stripTrailing());
            }
            sb.append('\n');
            String text = sb.toString();
            System.err.print(text);
            for(Consumer<String> d : destinations) {
                d.accept(text);
            }
        }

        @Override
        public void debug(String format, Object... args) {
            log(LEVEL_DEBUG, null, format, args);
        }

        @Override
        public void i(String format, Object... args) {
            log(LEVEL_INFO, null, format, args);
        }

        @Override
        public void info(String format, Object... args) {
            log(LEVEL_INFO, null, format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            log(LEVEL_WARN, null, format, args);
        }

        @Override
        public void error(String format, Object... args) {
            log(LEVEL_ERROR, null, format, args);
        }

        @Override
        public void catching(Throwable t) {
            log(LEVEL_ERROR, t, null);
        }

        @Override
        public void catching(Throwable t, String message) {
            log(LEVEL_ERROR, t, message);
        }

        @Override
        public void catchingSilent(Throwable t) {
            log(LEVEL_DEBUG, t, null);
        }
    }
}
