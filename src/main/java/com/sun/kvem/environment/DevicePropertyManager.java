package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The properties of the devices in one folder: device NAME's live in NAME/NAME.properties.
 */
public class DevicePropertyManager {

    public static final String DEVICE_NAME = "kvem.device.name";

    private final File devicesFolder;
    /**
     * Device name to its loaded Properties. Entries are never dropped, so later edits to a file
     * are not seen here.
     */
    private final Map devices = new HashMap();

    public DevicePropertyManager(File devicesFolder) {
        this.devicesFolder = devicesFolder;
    }

    /**
     * An absolute path is returned as it is; a relative one is taken against the folder of the
     * device named by devProperties' kvem.device.name.
     */
    public static File getResourceFile(Properties devProperties, String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        // Resolved below ToolkitDirs.DEVICES, not a manager's folder. devProperties must hold
        // kvem.device.name, because File throws NullPointerException on a null child.
        return new File(new File(ToolkitDirs.DEVICES, devProperties.getProperty(DEVICE_NAME)), path);
    }

    /**
     * Loads the device's properties once, with kvem.device.name set to its name.
     */
    public Properties getDeviceProperties(String device) throws IOException {
        Properties properties = (Properties) devices.get(device);
        if (properties == null) {
            properties = load(device);
            // Set after loading, so the name always matches the device it was loaded for, even
            // when the file holds another value.
            properties.setProperty(DEVICE_NAME, device);
            devices.put(device, properties);
        }
        return properties;
    }

    public void setDeviceProperty(String device, String key, String value, boolean persistent)
        throws IOException {
        setDeviceProperties(device, new String[] {key}, new String[] {value}, persistent);
    }

    /**
     * Sets the values for the device and, when persistent is true, writes them to its file,
     * keeping its other keys.
     */
    public void setDeviceProperties(String device, String[] keys, String[] values,
                                    boolean persistent) throws IOException {
        Properties properties = getDeviceProperties(device);
        // A fresh load of the file, not the cached copy, so values set earlier without persistence
        // are not written out.
        Properties stored = persistent ? load(device) : new Properties();
        for (int i = 0; i < keys.length; i++) {
            // keys and values pair by index, so values must be at least as long as keys.
            properties.setProperty(keys[i], values[i]);
            stored.setProperty(keys[i], values[i]);
        }
        if (persistent) {
            // The file is rewritten whole. Properties.store drops its comments and order and
            // writes the device name as the comment line.
            OutputStream out = new FileOutputStream(getFile(device));
            try {
                stored.store(out, device);
            } finally {
                out.close();
            }
        }
    }

    private File getFile(String device) {
        return new File(new File(devicesFolder, device), device + ".properties");
    }

    private Properties load(String device) throws IOException {
        Properties properties = new Properties();
        // A missing file throws FileNotFoundException, and nothing is cached.
        InputStream in = new FileInputStream(getFile(device));
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
