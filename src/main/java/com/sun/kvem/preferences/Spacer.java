package com.sun.kvem.preferences;

import javax.swing.Box;
import javax.swing.JComponent;

/**
 * A blank gap of the given height between editors. It has no key and never changes preferences.
 */
public class Spacer extends EditableProperty {

    private final JComponent gap;

    public Spacer(int pixels) {
        // Has no prefs, label or key. The null label gives createUI just the gap, and the
        // overrides below keep the null prefs from being read.
        super(null, null, null);
        // Box.createVerticalStrut returns a Box.Filler, which is a JComponent, so the cast holds.
        gap = (JComponent) Box.createVerticalStrut(pixels);
    }

    protected JComponent getEditor() {
        return gap;
    }

    public String getValue() {
        return null;
    }

    public void setValue(String value) {
    }

    public void initializeComponent() {
    }

    public boolean updatePreferences() {
        return false;
    }
}
