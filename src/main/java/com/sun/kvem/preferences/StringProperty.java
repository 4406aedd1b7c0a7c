/*
 * Passes text between the preference and the field with no conversion, so the empty default stays
 * empty.
 */
package com.sun.kvem.preferences;

import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A preference edited in a text field.
 */
public class StringProperty extends EditableProperty {

    /**
     * It is protected so that subclasses can adjust it; NumberProperty changes its columns.
     */
    protected final JTextField field = new JTextField(20);

    public StringProperty(Properties prefs, String label, String key) {
        super(prefs, label, key);
    }

    protected JComponent getEditor() {
        return field;
    }

    public String getValue() {
        return field.getText();
    }

    public void setValue(String value) {
        field.setText(value);
    }
}
