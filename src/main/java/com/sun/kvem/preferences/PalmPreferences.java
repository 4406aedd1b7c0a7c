/*
 * Builds the Swing preferences screen for a Palm OS emulator device and writes edited values back
 * to that device's properties. The constructor resolves the Palm MIDP directory from the device
 * properties. getConfigPanel lazily creates the property editors, lays them out and registers them
 * by key. The array positions of the editors are shared state: createServerPanel,
 * createPoseLocationPanel and browsePoseLocation reach editors 0 to 2 by index, so getConfigPanel
 * must run before any of them. updatePrefs pushes editor values into their Properties and persists
 * the changed device ones through the profile's device property manager.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.ChildProcess;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.PalmEmulator;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ResourceLabel;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Implements PreferencesUI; the action commands on its buttons are the names of its public methods
 * generatePrc and browsePoseLocation.
 */
public class PalmPreferences implements PreferencesUI {

    //****************************************************
    // Constants for Preference Names
    //****************************************************
    public static final String SHOW_HEAP_STATUS = "palm.midp.param.heap.status";
    /**
     * Each of these keys is looked up in, and written to, the device Properties by the editor
     * built for it in createEditors.
     */
    public static final String SAVE_OUTPUT = "palm.midp.param.output";
    public static final String DOUBLE_BUFFER = "palm.midp.param.double.buffer";
    public static final String GRAPHICS_DEPTH = "palm.midp.param.graphics.depth";
    public static final String KEYPAD_KIND = "palm.midp.param.keypad.kind";
    public static final String KEYPAD_PLACE = "palm.midp.param.keypad.place";
    public static final String HIDE_SOFT_BTNS = "palm.midp.param.hide.soft.btns";
    public static final String PROXY_HOST = "palm.midp.param.proxy.host";
    public static final String PROXY_PORT = "palm.midp.param.proxy.port";

    //
    // Constants for Prompting Options
    //
    public static final String[] graphicDepths =
    {
        "Black/White",
        "4 Grays",
        "16 Grays",
        "256 Colors",
        "Thousands",
        "Millions",
    };

    /**
     * Option labels handed to the keypad-kind ChoiceProperty; the keypadPlaces array below does
     * the same for the keypad-place choice.
     */
    public static final String[] keypadKinds =
    {
        "Game Buttons",
        "Small",
        "Full",
    };

    public static final String[] keypadPlaces =
    {
        "None",
        "Left",
        "Right",
    };


    //****************************************************
    // Global Fields
    //****************************************************

    // Debugging Object
    private static final Debug debug = Debug.create(PalmPreferences.class);

    // Instance Variables
    private final Properties globalPrefs;
    /**
     * Device-level properties, passed to every editor; updatePrefs compares editors' Properties
     * against this exact instance to pick what to persist.
     */
    private final Properties devPrefs;
    /**
     * Null until getConfigPanel runs; index 0 is proxy host, 1 proxy port, 2 POSE path, and 3
     * onward are spacers, flags and choices.
     */
    private EditableProperty[] propertyEditors;
    /**
     * Maps a preference key to its editor; it is filled only in getConfigPanel, so
     * setVisibleComponents finds nothing before then.
     */
    private Hashtable uiNames = new Hashtable();
    /**
     * Directory holding Converter.jar, always ending in File.separator so a file name can be
     * appended directly.
     */
    private String palmMidpPath;

    // GUI Related
    private JPanel configPanel;
    /**
     * Built once on the first getUtilPanel call and reused afterwards.
     */
    private JPanel utilPanel;

    public PalmPreferences(Properties global, Properties device) {

        this.globalPrefs = global;
        this.devPrefs = device;

        // Resolves the device's Palm MIDP path setting to a File, using the toolkit devices
        // directory as its base.
        DevicePropertyManager dev = new DevicePropertyManager(
                new File(ToolkitDirs.DEVICES));
        String palmPath = devPrefs.getProperty(PalmEmulator.PALM_MIDP_PATH);
        File mPath = dev.getResourceFile(devPrefs, palmPath);

        //
        // Produce palm's midp path.

        try {
            // If canonicalisation fails, the unresolved File is kept rather than aborting
            // construction.
            mPath = mPath.getCanonicalFile();
        } catch (IOException ignore) {
        }
        palmMidpPath = mPath.toString();
        // Appends a separator when missing, e.g. "/x/palm" becomes "/x/palm/", so generatePrc
        // builds "/x/palm/Converter.jar" rather than "/x/palmConverter.jar".
        palmMidpPath = palmMidpPath.endsWith(File.separator)
                ? palmMidpPath
                : palmMidpPath + File.separator;
    }

    /*
     *  Prompt's Definitions
     */
    private EditableProperty[] createEditors() {
        // Order is relied on elsewhere: indices 0, 1 and 2 are used by position, and
        // getConfigPanel lays out only index 3 onward in sequence. The port editor accepts at most
        // 5 digits in the range 0 to 65535.
        return new EditableProperty[]{
                    new StringProperty(devPrefs, "", PROXY_HOST),      // Http Proxy
                    new NumberProperty(devPrefs, "", PROXY_PORT, 5,
                    0, 65535),
                    new StringProperty(devPrefs, ToolkitResources.getString("POSE_LOCATION"), PalmEmulator.POSE_PATH),
                    new Spacer(4),
                    new BooleanProperty(devPrefs, ToolkitResources. // Show Heap Status
                    getString("SHOW_HEAP_STATUS"),
                    SHOW_HEAP_STATUS),
                    new BooleanProperty(devPrefs, ToolkitResources. // Save Output
                    getString("SAVE_OUTPUT"),
                    SAVE_OUTPUT),
                    new BooleanProperty(devPrefs, ToolkitResources.getString("DOUBLE_BUFFER"),
                    DOUBLE_BUFFER),

                    new BooleanProperty(devPrefs, ToolkitResources. // Hide Soft Buttons
                    getString("HIDE_SOFT_BTNS"),
                    HIDE_SOFT_BTNS),
                    new Spacer(8),
                    new ChoiceProperty(devPrefs, ToolkitResources.
                    getString("GRAPHICS_DEPTH"),
                    GRAPHICS_DEPTH,
                    graphicDepths),
                    new Spacer(4),
                    new ChoiceProperty(devPrefs, ToolkitResources. // Keypad Kind
                    getString("KEYPAD_KIND"),
                    KEYPAD_KIND,
                    keypadKinds),
                    new Spacer(4),
                    new ChoiceProperty(devPrefs, ToolkitResources.getString("KEYPAD_PLACE"),
                    KEYPAD_PLACE, keypadPlaces)
                };
    }

    /**
     * Customize the POSE Location panel.
     *
     * @return the properly configured pose UI panel.
     */
    public JPanel createPoseLocationPanel() {
        JPanel panel = new JPanel();

        //
        // Pose Location entry field.
        Box poseBox = Box.createHorizontalBox();
        // Index 2 is the POSE path StringProperty; browsePoseLocation writes its chosen path back
        // into this same editor.
        poseBox.add(propertyEditors[2].createUI());	// Pose Location.

        //
        // Browse button
        JButton browseButton = new JButton(ToolkitResources.getString("BROWSE"));
        // The command string is the method name browsePoseLocation.
        browseButton.setActionCommand("browsePoseLocation");
        browseButton.addActionListener(new ActionReflector(this));
        poseBox.add(browseButton);

        panel.add(poseBox);

        return panel;
    }

    public JPanel createServerPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(new TitledBorder(
                ToolkitResources.getString("SERVERS")));

        //
        // Layout components
        TableLayout table = new TableLayout(3);
        table.setColumnWidth(1, 1);
        table.setRowInsets(0, new Insets(0, 8, 8, 8));
        table.setInsets(new Insets(8, 2, 8, 2));
        panel.setLayout(table);

        // Add Labels
        panel.add(new ResourceLabel("TYPE"));           // Type
        // The three header labels fill the first row; the HTTP label, host editor and port editor
        // then form the second row.
        panel.add(new ResourceLabel("PROXY_SERVER_ADDRESS")); // Http Proxy
        panel.add(new ResourceLabel("PORT"));           // Port

        // Add Http Proxy row label.
        panel.add(new ResourceLabel("HTTP"));           // Http Proxy

        // Http Proxy Value.
        panel.add(propertyEditors[0].createUI());
        // Http Proxy Port.
        panel.add(propertyEditors[1].createUI());

        return panel;
    }

    /**
     * Run the Converter.jar in the palm midp path to create a prc.
     */
    public void generatePrc() {
        //
        // Spawn the process, and display the output window.

        // Uses jar file to run the converter.
        String[] command = {"javaw", "-jar", palmMidpPath + "Converter.jar"};

        try {
            // Runs javaw with arguments as an array, so no shell is involved and a path containing
            // spaces stays one argument.
            Process process = Runtime.getRuntime().exec(command);
            new ChildProcess(process);

        } catch (IOException exception) {
            // A launch failure is only logged at debug level 1, and the method returns normally.
            debug.exception(1, exception);
        }
    }

    //****************************************************
    // PreferenceUI Methods
    //****************************************************
    /**
     * Return the Preferences UI for Palm.
     */
    public JPanel getConfigPanel() {
        // Runs once; later calls return the same panel and keep the editors created here.
        if (configPanel == null) {
            configPanel = new JPanel();
            configPanel.setLayout(new BorderLayout());
            propertyEditors = createEditors();

            Box box = Box.createVerticalBox();
            box.add(Box.createVerticalStrut(16));
            box.add(Box.createGlue());

            // Add Server Panel
            box.add(createServerPanel());

            box.add(Box.createVerticalStrut(16));

            // Add Pose Panel.
            box.add(createPoseLocationPanel());

            // Add the rest of the initial prompts.
            for (int i = 3; i < propertyEditors.length; i++) {
                // Since i starts at 3 this always holds, so every remaining editor, spacers
                // included, gets a 4-pixel strut above it.
                if (i > 0) {
                    box.add(Box.createVerticalStrut(4));
                }
                box.add(propertyEditors[i].createUI());
                box.add(Box.createGlue());
            }
            box.add(Box.createVerticalStrut(16));

            // Runs only after every createUI call, so each editor's component exists before it is
            // loaded with its stored value.
            for (int i = 0; i < propertyEditors.length; i++) {
                // initialize the components with persistent value.
                propertyEditors[i].initializeComponent();

                String name = propertyEditors[i].getKey();
                // Editors whose getKey returns null are left out of uiNames.
                if (name != null) {
                    uiNames.put(name, propertyEditors[i]);
                }
            }

            // NORTH keeps the box at its preferred height at the top instead of stretching it.
            configPanel.add(BorderLayout.NORTH, box);
        }
        return configPanel;
    }

    /**
     * Returns the name of the emulator running.
     *
     * @return the emulator name.
     */
    public String getName() {
        return "PalmOSEmulator";
    }

    /**
     * Returns the utilty panel for Palm
     */
    public JPanel getUtilPanel() {
        if (utilPanel == null) {
            utilPanel = new JPanel();
            utilPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

            // Generate PRC button.
            JButton convertButton = new JButton(ToolkitResources.getString(
                    "GENERATE_PRC"));
            convertButton.setActionCommand("generatePrc");
            // Takes the first character of the resource string, so an empty string would throw
            // StringIndexOutOfBoundsException.
            convertButton.setMnemonic(ToolkitResources.getString("GENERATE_PRC_SHORTCUT").charAt(0));
            convertButton.addActionListener(new ActionReflector(this));

            utilPanel.add(convertButton);
        }
        return utilPanel;
    }

    /**
     * Returns true if all editable components are valid.
     *
     * @return true if all data is valid.
     */
    public boolean isDataValid() {
        // Before getConfigPanel has run there are no editors, so the data counts as valid.
        if (propertyEditors != null) {
            for (int i = 0; i < propertyEditors.length; i++) {
                // Stops at the first invalid editor; later ones are not checked, and that editor
                // receives focus after the dialog closes.
                if (!propertyEditors[i].isValid()) {
                    JOptionPane.showMessageDialog(null, "Invalid value.", "Error Message", JOptionPane.ERROR_MESSAGE);
                    propertyEditors[i].requestFocus();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Pop open a file chooser for triggering the browse page dialog button.
     * and postpone until the file chooser has completed the action.
     */
    public void browsePoseLocation() {
        //
        // Simpleton Frame to ensure that the file chooser works.
        Window view = new JFrame();

        JFileChooser fileChooser = new JFileChooser();
        // Only ExeFileFilter is offered, so the dialog lists directories and .exe files.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setFileFilter(new ExeFileFilter(this));
        fileChooser.setDialogTitle(ToolkitResources.getString("POSE_LOCATION"));
        // Modal; blocks until the user approves or cancels.
        int returnVal = fileChooser.showOpenDialog(view);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            try {
                String poseLocation = file.getCanonicalPath();
                debug.println(3, "POSE located at -> " + poseLocation);
                // Changes only the editor's value; the preference is stored when updatePrefs runs.
                propertyEditors[2].setValue(poseLocation);
            } catch (IOException ioe) {
                Debug.warning("Could not file path.");
            }
        }
        // The helper frame is disposed whether or not a file was chosen.
        view.dispose();
    }

    /**
     * Enable/Disable components according to the name specified in the
     * array.
     * @param names the name list of components to enable/disable.
     * @param visible the visibility attribute for the components.
     */
    public void setVisibleComponents(String[] names, boolean visible) {
        // A null array throws NullPointerException; names with no registered editor are skipped.
        for (int i = 0; i < names.length; i++) {
            EditableProperty property = (EditableProperty) uiNames.get(names[i]);
            if (property != null) {
                property.setVisible(visible);
            }
        }
    }

    /**
     * Update property editors.
     */
    public boolean updatePrefs() {
        boolean dirty = false;

        // collect the dirty preferences.
        ArrayList dirtyDevicePreferences = new ArrayList();

        if (propertyEditors != null) {
            for (int j = 0; j < propertyEditors.length; j++) {
                // Called for every editor before the OR on the line below, so each editor writes
                // its value even after an earlier one has reported a change.
                boolean updatePreferences = propertyEditors[j].updatePreferences();
                if (updatePreferences &&
                        (propertyEditors[j].getPreferences() == devPrefs)) {
                    dirtyDevicePreferences.add(propertyEditors[j]);
                }

                dirty = dirty || updatePreferences;
            }
        }

        if (dirtyDevicePreferences.size() > 0) {
            // keys and values are parallel arrays in the same order as the dirty editors.
            String[] keys = new String[dirtyDevicePreferences.size()];
            String[] values = new String[keys.length];

            for (int i = 0; i < keys.length; i++) {
                EditableProperty property = (EditableProperty) dirtyDevicePreferences.get(i);
                keys[i] = property.getKey();
                values[i] = property.getValue();
                debug.println(4, "dirty device prop: {0}={1}", keys[i], values[i]);
            }

            //
            // Persist the changed device properties.
            //
            DevicePropertyManager mgr =
                    ProfileEnvironment.getDevicePropertyManager();
            // The device name from devPrefs selects which device's stored properties are updated.
            String deviceName = devPrefs.getProperty(DevicePropertyManager.DEVICE_NAME);
            try {
                mgr.setDeviceProperties(deviceName, keys, values, true);
            } catch (IOException ioe) {
                // A persistence failure is only logged, and dirty is still returned.
                debug.exception(1, ioe);
            }
        }

        // True when any editor reported a change, even if persisting it failed.
        return dirty;
    }

    // ****************************************************
    // Inner classes
    // ****************************************************
    static class ExeFileFilter extends FileFilter {

        private final PalmPreferences owner;

        ExeFileFilter(PalmPreferences prefs) {
            owner = prefs;
        }

        public boolean accept(File f) {
            // Directories are accepted so the user can navigate; the check ignores case, so
            // "Emulator.EXE" matches.
            return f.isDirectory() || f.getName().toLowerCase().endsWith(".exe");

        }

        public String getDescription() {
            // Label shown for this filter in the chooser's file-type box.
            return ToolkitResources.getString("EXE_FILES");
        }
    }
}
