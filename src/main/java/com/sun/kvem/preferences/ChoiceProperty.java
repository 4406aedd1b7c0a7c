/*
 * Maps a stored text onto one of a fixed set of combo box choices and reads the chosen one back.
 */
package com.sun.kvem.preferences;

import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A preference chosen from a list, edited in a combo box.
 */
public class ChoiceProperty extends EditableProperty {

    private final JComboBox comboBox;

    public ChoiceProperty(Properties prefs, String label, String key, String[] choices) {
        super(prefs, label, key);
        comboBox = new JComboBox(choices);
    }

    protected JComponent getEditor() {
        return comboBox;
    }

    public String getValue() {
        return (String) comboBox.getSelectedItem();
    }

    /**
     * A value not among the choices leaves the current selection alone, as an uneditable JComboBox
     * ignores it.
     */
    public void setValue(String value) {
        comboBox.setSelectedItem(value);
    }
}
