/*
 * Opens a stand-alone window for one device's Palm preferences, built from that device's loaded
 * properties, and saves the edits only when OK finds them valid.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.ProfileEnvironment;

import java.awt.BorderLayout;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the Palm preferences of -device NAME in a window with OK and Cancel.
 */
public class PalmPreferencesStart {

    public static void main(String[] args) throws Exception {
        // Anything other than exactly two arguments prints the usage and exits with status 2.
        if (args.length != 2 || !args[0].equals("-device")) {
            System.err.println("Usage: PalmPreferencesStart -device NAME");
            System.exit(2);
        }
        Properties device = ProfileEnvironment.getDevicePropertyManager().getDeviceProperties(args[1]);
        // The preferences object is given a fresh, empty Properties alongside the device's
        // properties.
        final PalmPreferences preferences = new PalmPreferences(new Properties(), device);
        final JFrame frame = new JFrame(preferences.getName());

        JButton ok = new JButton("OK");
        ok.addActionListener(event -> {
            // Invalid data keeps the window open so the user can correct it, and nothing is saved.
            if (preferences.isDataValid()) {
                preferences.updatePrefs();
                frame.dispose();
            }
        });
        JButton cancel = new JButton("Cancel");
        // Cancel, like the window's close box, disposes of the window without saving.
        cancel.addActionListener(event -> frame.dispose());

        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);
        // The utility panel sits above the buttons, and both sit below the configuration panel.
        JPanel south = new JPanel(new BorderLayout());
        south.add(BorderLayout.NORTH, preferences.getUtilPanel());
        south.add(BorderLayout.SOUTH, buttons);

        frame.getContentPane().add(BorderLayout.CENTER, preferences.getConfigPanel());
        frame.getContentPane().add(BorderLayout.SOUTH, south);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
}
