package com.sun.kvem.util;

import javax.swing.JLabel;

/**
 * A label showing the toolkit resource of the given key.
 */
public class ResourceLabel extends JLabel {

    public ResourceLabel(String key) {
        // A key missing from the bundle throws MissingResourceException here.
        super(ToolkitResources.getString(key));
    }
}
