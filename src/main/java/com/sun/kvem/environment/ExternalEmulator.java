package com.sun.kvem.environment;

import java.util.Properties;

/**
 * An emulator that runs outside the toolkit, such as the Palm OS Emulator.
 */
public interface ExternalEmulator {

    /**
     * Runs the emulator for the device described by devProperties and returns its exit status.
     */
    int run(Properties devProperties, String[] argv);

    /**
     * Ends the running emulator.
     */
    void terminate();
}
