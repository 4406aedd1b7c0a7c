package com.sun.kvem.util;

import java.util.ResourceBundle;

/**
 * The toolkit's user-visible strings, from Toolkit.properties beside this class.
 */
public class ToolkitResources {

    /**
     * Loaded once, for the default locale, when the class loads. A missing bundle makes class
     * initialization fail.
     */
    private static final ResourceBundle bundle =
        ResourceBundle.getBundle("com.sun.kvem.util.Toolkit");

    public static String getString(String key) {
        return bundle.getString(key);
    }
}
