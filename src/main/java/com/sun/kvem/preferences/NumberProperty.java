package com.sun.kvem.preferences;

import java.util.Properties;

/**
 * A whole number from min to max, or nothing, edited in a text field of the given columns.
 */
public class NumberProperty extends StringProperty {

    private final int min;
    private final int max;

    public NumberProperty(Properties prefs, String label, String key, int columns, int min, int max) {
        super(prefs, label, key);
        // field already exists once super returns, so its width can be set here.
        field.setColumns(columns);
        this.min = min;
        this.max = max;
    }

    public boolean isValid() {
        String value = getValue();
        // Empty means no value and is valid. Bounds are inclusive: with min 1 and max 65535,
        // "65535" passes and "0" and "70000" fail. Text with spaces fails to parse.
        if (value.length() == 0) {
            return true;
        }
        try {
            int number = Integer.parseInt(value);
            return number >= min && number <= max;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
