/*
 * Stand-in for the Palm MIDP converter, com.sun.midp.palm.database.MakeMIDPApp in Converter.jar.
 * The build compiles it into stubs/palm/Converter.jar. It packs a MIDlet suite's JAD and JAR, as
 * they are, into a Palm resource database (PRC); it does not translate the classes.
 *
 *   MakeMIDPApp -creator C -type T -jad F -o OUT JAR
 *   MakeMIDPApp            (asks for a .jad and converts its suite to a .prc beside it)
 */
package com.sun.midp.palm.database;

import com.sun.kvem.environment.PropertiesFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MakeMIDPApp {

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setFileFilter(new FileNameExtensionFilter("MIDlet suite descriptors (*.jad)", "jad"));
            if (fileChooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
                System.exit(1);
            }
            File jad = fileChooser.getSelectedFile();
            String jarUrl = new PropertiesFile(jad).getProperty("MIDlet-Jar-URL");
            args = new String[] {
                "-creator", "mJav", "-type", "Data", "-jad", jad.getPath(),
                "-o", jad.getPath().replaceFirst("(\\.jad)?$", ".prc"),
                new File(jad.getParentFile(), jarUrl == null ? "" : jarUrl).getPath()
            };
        }

        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        String creator = options.get("-creator");
        String type = options.get("-type");
        String jadName = options.get("-jad");
        String output = options.get("-o");
        if (args.length != 9 || creator == null || type == null || jadName == null || output == null) {
            System.err.println("Usage: MakeMIDPApp -creator C -type T -jad F -o OUT JAR");
            System.exit(2);
        }
        File jad = new File(jadName);
        File jar = new File(args[8]);
        File[] inputs = {jad, jar};
        for (int i = 0; i < inputs.length; i++) {
            if (!inputs[i].isFile()) {
                System.err.println("MakeMIDPApp: no such file: " + inputs[i]);
                System.exit(1);
            }
        }

        String name = new PropertiesFile(jad).getProperty("MIDlet-Name");
        MakeParamsDB.writeDatabase(output, name, type, creator, new String[] {"JADf", "JARf"},
            new byte[][] {Files.readAllBytes(jad.toPath()), Files.readAllBytes(jar.toPath())});
        System.out.println("MakeMIDPApp: wrote " + output);
        System.exit(0);
    }
}
