/*
 * Converts between the stored text and the check box state, and always writes lowercase true or
 * false back.
 */
package com.sun.kvem.preferences;

import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A preference of "true" or "false", edited in a check box.
 */
public class BooleanProperty extends EditableProperty {

    private final JCheckBox checkBox = new JCheckBox();

    public BooleanProperty(Properties prefs, String label, String key) {
        super(prefs, label, key);
    }

    protected JComponent getEditor() {
        return checkBox;
    }

    public String getValue() {
        return String.valueOf(checkBox.isSelected());
    }

    /**
     * Any case of true ticks the box and anything else clears it, so a stored TRUE reads back as
     * true and updatePreferences counts it as changed.
     */
    public void setValue(String value) {
        checkBox.setSelected(value.equalsIgnoreCase("true"));
    }
}
