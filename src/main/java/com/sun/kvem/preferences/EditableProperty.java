package com.sun.kvem.preferences;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * An editor of one preference, the value of key in prefs.
 */
public abstract class EditableProperty {

    private final Properties prefs;
    private final String label;
    private final String key;
    /**
     * Set only by createUI, so setVisible before createUI throws NullPointerException.
     */
    private JComponent ui;

    protected EditableProperty(Properties prefs, String label, String key) {
        this.prefs = prefs;
        this.label = label;
        this.key = key;
    }

    /**
     * The component that edits the value.
     */
    protected abstract JComponent getEditor();

    /**
     * The editor's current value.
     */
    public abstract String getValue();

    /**
     * Puts a value in the editor.
     */
    public abstract void setValue(String value);

    /**
     * The label, when there is one, and the editor.
     */
    public JComponent createUI() {
        // Each call builds a new panel and moves the editor into it, because a Swing component has
        // only one parent.
        ui = new JPanel(new BorderLayout(8, 0));
        if (label != null && label.length() > 0) {
            ui.add(BorderLayout.WEST, new JLabel(label));
        }
        ui.add(BorderLayout.CENTER, getEditor());
        return ui;
    }

    /**
     * Loads the preference's value into the editor.
     */
    public void initializeComponent() {
        // A missing key shows as "", so setValue never gets null from here.
        setValue(prefs.getProperty(key, ""));
    }

    public String getKey() {
        return key;
    }

    public Properties getPreferences() {
        return prefs;
    }

    /**
     * Subclasses override this to reject values. The base accepts any value.
     */
    public boolean isValid() {
        return true;
    }

    public void requestFocus() {
        getEditor().requestFocus();
    }

    public void setVisible(boolean visible) {
        ui.setVisible(visible);
    }

    /**
     * Writes the editor's value into the preferences and returns true only when it differs from
     * what they held.
     */
    public boolean updatePreferences() {
        String value = getValue();
        // Compared with the same "" default as initializeComponent, so an untouched empty editor
        // never adds a missing key.
        if (value.equals(prefs.getProperty(key, ""))) {
            return false;
        }
        prefs.setProperty(key, value);
        return true;
    }
}
