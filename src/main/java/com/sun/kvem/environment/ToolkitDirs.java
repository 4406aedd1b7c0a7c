package com.sun.kvem.environment;

import java.io.File;

/**
 * The toolkit's folders, below the system property kvem.home (by default the current directory).
 */
public class ToolkitDirs {

    /**
     * Fixed when the class loads. Setting kvem.home afterwards does not move it.
     */
    public static final String DEVICES =
        new File(System.getProperty("kvem.home", "."), "devices").getPath();
}
