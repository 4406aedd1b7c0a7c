/*
 * Modal dialog with a path field, a browse button, OK and Cancel; edit shows it and blocks until a
 * button hides it, then reports whether OK was used.
 */
package com.sun.kvem.util;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog that asks where an emulator's executable is.
 */
public class EmulatorLocationWindow extends JDialog implements ActionListener {

    private final JTextField filenameField = new JTextField(30);
    private boolean confirmed;

    public EmulatorLocationWindow(JFrame owner, String title, String text) {
        super(owner, title, true);

        JPanel filePanel = new JPanel();
        filePanel.add(filenameField);
        filePanel.add(createButton("BROWSE"));

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(createButton("OK"));
        buttonPanel.add(createButton("CANCEL"));

        getContentPane().add(BorderLayout.NORTH, new JLabel(text));
        getContentPane().add(BorderLayout.CENTER, filePanel);
        getContentPane().add(BorderLayout.SOUTH, buttonPanel);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * The key is both the resource key for the button's text and its action command, which
     * actionPerformed compares against.
     */
    private JButton createButton(String key) {
        JButton button = new JButton(ToolkitResources.getString(key));
        button.setActionCommand(key);
        button.addActionListener(this);
        return button;
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        if (command.equals("BROWSE")) {
            JFileChooser fileChooser = new JFileChooser();
            // The field changes only when a file is approved, so cancelling the chooser keeps the
            // typed path.
            if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                filenameField.setText(fileChooser.getSelectedFile().getPath());
            }
        } else {
            // OK and CANCEL both hide the dialog, which returns control to edit; only OK sets
            // confirmed.
            confirmed = command.equals("OK");
            setVisible(false);
        }
    }

    /**
     * Shows the dialog and returns true when it is closed with OK.
     */
    public boolean edit() {
        // Reset on each call so that a reused dialog does not report an earlier OK; closing it by
        // the title bar leaves it false.
        confirmed = false;
        setVisible(true);
        return confirmed;
    }

    /**
     * Returns the field's text whether or not the dialog was confirmed.
     */
    public String getEmulatorFilename() {
        return filenameField.getText();
    }
}
