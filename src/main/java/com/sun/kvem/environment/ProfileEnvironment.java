/*
 * Shares one DevicePropertyManager over the devices folder, so each device's properties are loaded
 * once and seen by all callers.
 */
package com.sun.kvem.environment;

import java.io.File;

public class ProfileEnvironment {

    private static final DevicePropertyManager devicePropertyManager =
        new DevicePropertyManager(new File(ToolkitDirs.DEVICES));

    public static DevicePropertyManager getDevicePropertyManager() {
        return devicePropertyManager;
    }
}
