package com.sun.kvem.midp;

import com.sun.kvem.environment.ProfileEnvironment;

import java.util.Arrays;
import java.util.Properties;

/**
 * Runs a MIDlet suite on a Palm device: -device NAME, then the emulator arguments.
 */
public class PalmEmulatorStart {

    public static void main(String[] args) throws Exception {
        // Only "-device NAME" is checked here. The remaining arguments go to PalmEmulator.run
        // unchanged.
        if (args.length < 2 || !args[0].equals("-device")) {
            System.err.println("Usage: PalmEmulatorStart -device NAME -classpath PATH -descriptor JAD [-debugger [-port N]]");
            System.exit(2);
        }
        Properties properties = ProfileEnvironment.getDevicePropertyManager().getDeviceProperties(args[1]);
        // The emulator's status becomes the process exit code. 2 is kept for bad usage.
        System.exit(new PalmEmulator().run(properties, Arrays.copyOfRange(args, 2, args.length)));
    }
}
