/*
 * Tests the Palm device preferences panel: that it loads device values into its editors, writes
 * edits back to the device properties file, checks numbers and hides editors by key. The device
 * file is written once per class under a class-level temporary folder. Each test then builds fresh
 * preferences from the device properties read from that folder. Helpers search the panel for Swing
 * components by type and reread the file from disk.
 */
package com.sun.kvem.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.kvem.environment.ProfileEnvironment;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PalmPreferencesTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static File deviceFile;

    private PalmPreferences preferences;

    @Before
    public void setUp() throws IOException {
        // The field is static, so the file is written only once per class run; calling newFolder
        // again with the same path would throw.
        if (deviceFile == null) {
            // Before the toolkit reads kvem.home: a copy of the Palm device with a few values set.
            File folder = home.newFolder("devices", "Palm");
            deviceFile = new File(folder, "Palm.properties");
            FileWriter writer = new FileWriter(deviceFile);
            writer.write("palm.midp.path=../../stubs/palm\n"
                         + "palm.midp.param.proxy.host=old.example\n"
                         + "palm.midp.param.proxy.port=8080\n"
                         + "palm.midp.param.heap.status=true\n"
                         + "palm.midp.param.graphics.depth=256 Colors\n");
            writer.close();
            System.setProperty("kvem.home", home.getRoot().getPath());
        }
        // Each test gets new preferences, but edits written to the shared file stay there for the
        // tests that follow.
        preferences = new PalmPreferences(new Properties(),
            ProfileEnvironment.getDevicePropertyManager().getDeviceProperties("Palm"));
    }

    /**
     * Searches depth first in getComponents order, and does not look inside a component that
     * already matches; the tests index the results by this order.
     */
    private static <T extends Component> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    /**
     * Reads the file from disk so assertions check what updatePrefs wrote rather than values held
     * in memory.
     */
    private static Properties stored() throws IOException {
        Properties properties = new Properties();
        FileInputStream in = new FileInputStream(deviceFile);
        properties.load(in);
        in.close();
        return properties;
    }

    @Test
    public void loadsAndSavesDeviceValues() throws IOException {
        List<JTextField> fields = find(preferences.getConfigPanel(), JTextField.class);
        assertEquals("old.example", fields.get(0).getText());
        assertEquals("8080", fields.get(1).getText());
        assertTrue(find(preferences.getConfigPanel(), JCheckBox.class).get(0).isSelected());
        assertEquals("256 Colors",
                     find(preferences.getConfigPanel(), JComboBox.class).get(0).getSelectedItem());

        fields.get(0).setText("new.example");
        assertTrue(preferences.updatePrefs());
        assertEquals("new.example", stored().getProperty(PalmPreferences.PROXY_HOST));

        // With no edits since the last save, updatePrefs returns false, and the unchanged
        // timestamp of 1000 ms shows the file was not rewritten.
        deviceFile.setLastModified(1000);
        assertFalse(preferences.updatePrefs());
        assertEquals(1000, deviceFile.lastModified());
    }

    @Test
    public void checksNumbers() {
        find(preferences.getConfigPanel(), JTextField.class).get(1).setText("8080");
        assertTrue(preferences.isDataValid());

        NumberProperty port = new NumberProperty(new Properties(), "", "port", 5, 0, 65534);
        // Each value is rejected: 65535 and -1 fall outside 0..65534, and abc is not numeric.
        for (String value : new String[] {"65535", "-1", "abc"}) {
            port.setValue(value);
            assertFalse(value, port.isValid());
        }
    }

    @Test
    public void hidesRegisteredEditors() {
        List<JTextField> fields = find(preferences.getConfigPanel(), JTextField.class);

        // The unknown key is expected to be ignored. Only the host editor's parent is hidden,
        // while the port's stays visible.
        preferences.setVisibleComponents(
            new String[] {PalmPreferences.PROXY_HOST, "no.such.key"}, false);

        assertFalse(fields.get(0).getParent().isVisible());
        assertTrue(fields.get(1).getParent().isVisible());
    }
}
