package com.sun.kvem.preferences;

import javax.swing.JPanel;

/**
 * A page of preferences, as a preferences host shows, checks and saves it.
 */
public interface PreferencesUI {

    JPanel getConfigPanel();

    JPanel getUtilPanel();

    String getName();

    /**
     * Checked before updatePrefs, as PalmPreferencesStart does when OK is pressed.
     */
    boolean isDataValid();

    /**
     * Saves the edited values and returns true when any of them changed.
     */
    boolean updatePrefs();

    void setVisibleComponents(String[] names, boolean visible);
}
