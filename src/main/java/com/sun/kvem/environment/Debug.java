package com.sun.kvem.environment;

import java.text.MessageFormat;

/**
 * Debug output of one class. A message of level N is printed only when the debug level, read from
 * the system property kvem.debug (default 0), is N or more.
 */
public class Debug {

    /**
     * Read once when the class loads, so changing kvem.debug later has no effect.
     */
    private static final int debugLevel = Integer.getInteger("kvem.debug", 0);

    private final String name;

    private Debug(Class cls) {
        name = cls.getName();
    }

    public static Debug create(Class cls) {
        return new Debug(cls);
    }

    public boolean level(int level) {
        return debugLevel >= level;
    }

    /**
     * The arguments fill {0}, {1} and so on as MessageFormat does. Without arguments the message is
     * printed as it is.
     */
    public void println(int level, String message, Object... args) {
        if (level(level)) {
            // Without arguments MessageFormat is skipped, so braces and apostrophes in the message
            // print unchanged.
            System.out.println(name + ": " + (args.length == 0 ? message : MessageFormat.format(message, args)));
        }
    }

    public void exception(int level, Throwable throwable) {
        if (level(level)) {
            // The stack trace goes to System.err, while println messages go to System.out.
            throwable.printStackTrace();
        }
    }

    /**
     * Always printed, to System.err.
     */
    public static void warning(String message) {
        System.err.println("Warning: " + message);
    }
}
