package com.sun.kvem.environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The "Key: value" lines of a JAD or manifest file, in UTF-8, with their order kept. Each entry of
 * the list is a String[] {key, value}.
 */
public class PropertiesFile {

    /**
     * Lines with the same key are all kept, but getProperty and setProperty only ever see the
     * first.
     */
    private List propertiesList = new ArrayList();

    public PropertiesFile() {
    }

    public PropertiesFile(File file) throws IOException {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                // Lines with no colon, or a colon first, are dropped.
                if (colon > 0) {
                    propertiesList.add(new String[] {
                        line.substring(0, colon).trim(), line.substring(colon + 1).trim()
                    });
                }
            }
        } finally {
            in.close();
        }
    }

    public String getProperty(String key) {
        String[] entry = find(key);
        return entry == null ? null : entry[1];
    }

    /**
     * Replaces the value in place, or appends the entry when the key is new.
     */
    public void setProperty(String key, String value) {
        String[] entry = find(key);
        if (entry != null) {
            // The array is the one in the list, so the key keeps its position.
            entry[1] = value;
        } else {
            propertiesList.add(new String[] {key, value});
        }
    }

    /**
     * The live list, not a copy. Changes to it change this file's entries.
     */
    public List getPropertiesList() {
        return propertiesList;
    }

    public void setPropertiesList(List list) {
        propertiesList = list;
    }

    /**
     * Writes one "Key: value" line an entry. The stream is left open.
     */
    public void save(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (int i = 0; i < propertiesList.size(); i++) {
            String[] entry = (String[]) propertiesList.get(i);
            // Always "\n" line endings. Values are not escaped, so a value holding a newline
            // splits into two lines.
            writer.write(entry[0] + ": " + entry[1] + "\n");
        }
        // Flushed rather than closed, because closing the writer would close out.
        writer.flush();
    }

    private String[] find(String key) {
        for (int i = 0; i < propertiesList.size(); i++) {
            String[] entry = (String[]) propertiesList.get(i);
            if (entry[0].equals(key)) {
                return entry;
            }
        }
        return null;
    }
}
