/*
 * Runs PalmEmulator end to end in a temporary folder, using stub Palm files and an emulator path
 * from the working directory's stubs folder. Each test builds a suite jar, calls run with
 * command-line style arguments and inspects the results: Params.pdb, Game.prc (whose second record
 * holds the suite jar) and the rewritten JAD. A small reader decodes those database files with the
 * same header and record-list layout that MakeParamsDB writes.
 */
package com.sun.kvem.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PalmEmulatorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File palm;
    private File jad;
    private Properties device;

    @Before
    public void setUp() throws IOException {
        // Each test gets a fresh palm folder holding only the two stub files, which
        // refusesOtaAndMissingDescriptor relies on to see that nothing was built.
        palm = temp.newFolder("palm");
        for (String name : new String[] {"Converter.jar", "MIDP_g.prc"}) {
            Files.copy(new File("stubs/palm", name).toPath(), new File(palm, name).toPath());
        }
        jad = new File(temp.getRoot(), "Game.jad");
        // A minimal descriptor with no MIDlet-Jar-URL or MIDlet-Jar-Size, so runsSuiteOnPose can
        // check that run adds them.
        Files.write(jad.toPath(), "MIDlet-Name: Game\nMIDlet-1: Hello, , game.Hello\n".getBytes());
        device = new Properties();
        device.setProperty("kvem.device.name", "Palm");
        device.setProperty(PalmEmulator.PALM_MIDP_PATH, palm.getPath());
        device.setProperty(PalmEmulator.POSE_PATH, new File("stubs/pose.exe").getAbsolutePath());
    }

    /**
     * Each entry's content is its own name, and a null manifest gives a jar with no manifest at
     * all.
     */
    private File jar(String name, Manifest manifest, String... entries) throws IOException {
        File file = new File(temp.getRoot(), name);
        JarOutputStream out = manifest == null
            ? new JarOutputStream(new FileOutputStream(file))
            : new JarOutputStream(new FileOutputStream(file), manifest);
        for (String entry : entries) {
            out.putNextEntry(new JarEntry(entry));
            out.write(entry.getBytes());
        }
        out.close();
        return file;
    }

    private int run(String... argv) {
        return new PalmEmulator().run(device, argv);
    }

    /** The records, or resources, of a Palm database file. */
    private static byte[][] records(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Bit 1 of the attributes word at offset 32, just after the 32-byte name, marks a resource
        // database, as writeDatabase sets it.
        boolean resources = (buffer.getShort(32) & 1) != 0;
        int entrySize = resources ? 10 : 8;
        // A resource entry is a type (4 bytes), an ID (2 bytes) and then the offset, so the offset
        // sits 6 bytes in; a record entry starts with its offset.
        int offsetAt = 78 + (resources ? 6 : 0);
        int count = buffer.getShort(76);
        byte[][] records = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Records are stored back to back, so each one ends at the next one's offset and the
            // last one ends at the end of the file.
            int end = i + 1 < count ? buffer.getInt(offsetAt + (i + 1) * entrySize) : data.length;
            records[i] = Arrays.copyOfRange(data, buffer.getInt(offsetAt + i * entrySize), end);
        }
        return records;
    }

    private List<String> prcJarEntries() throws IOException {
        JarInputStream in = new JarInputStream(
            new ByteArrayInputStream(records(new File(palm, "Game.prc"))[1]));
        List<String> names = new ArrayList<>();
        for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
            names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void runsSuiteOnPose() throws IOException {
        File suite = jar("Game.jar", null, "game/Hello.class", "game/World.class");

        // Status 0 means the emulator ran, and the JAD file itself is expected to be updated in
        // place.
        assertEquals(0, run("-classpath", suite.getPath(), "-descriptor", jad.getPath()));

        assertTrue(new File(palm, "Params.pdb").isFile());
        assertTrue(prcJarEntries().containsAll(Arrays.asList("game/Hello.class", "game/World.class")));
        String descriptor = new String(Files.readAllBytes(jad.toPath()));
        assertTrue(descriptor, descriptor.contains("MIDlet-Jar-URL:"));
        assertTrue(descriptor, descriptor.contains("MIDlet-Jar-Size:"));
    }

    @Test
    public void refusesOtaAndMissingDescriptor() throws IOException {
        File suite = jar("Game.jar", null, "game/Hello.class");

        // Both -install and a -descriptor with no value after it are refused with status 1.
        assertEquals(1, run("-install", "-classpath", suite.getPath(), "-descriptor", jad.getPath()));
        assertEquals(1, run("-classpath", suite.getPath(), "-descriptor"));
        String[] built = palm.list();
        Arrays.sort(built);
        assertEquals(Arrays.asList("Converter.jar", "MIDP_g.prc"), Arrays.asList(built));
    }

    @Test
    public void passesCompliantJarUnchanged() throws IOException {
        Manifest manifest = new Manifest();
        // With these six main attributes set, the jar is expected to reach Game.prc byte for byte
        // instead of being rebuilt.
        for (String key : new String[] {"Manifest-Version", "MIDlet-Name", "MIDlet-Vendor",
                                        "MIDlet-Version", "MicroEdition-Configuration",
                                        "MicroEdition-Profile"}) {
            manifest.getMainAttributes().putValue(key, "1.0");
        }
        File suite = jar("Game.jar", manifest, "game/Hello.class");

        assertEquals(0, run("-classpath", suite.getPath(), "-descriptor", jad.getPath()));

        assertArrayEquals(Files.readAllBytes(suite.toPath()), records(new File(palm, "Game.prc"))[1]);
    }

    @Test
    public void leavesOutExcludedElements() throws IOException {
        File suite = jar("Game.jar", null, "game/Hello.class");
        // Skip.class reaches the classpath through the skipme folder, which exclude.path names, so
        // it must not appear in the built jar.
        File skipped = temp.newFolder("skipme", "game");
        Files.write(new File(skipped, "Skip.class").toPath(), new byte[] {1});
        device.setProperty("exclude.path", "skipme");

        assertEquals(0, run("-classpath", suite + File.pathSeparator + skipped.getParent(),
                            "-descriptor", jad.getPath()));

        List<String> names = prcJarEntries();
        assertTrue(names.contains("game/Hello.class"));
        assertFalse(names.contains("game/Skip.class"));
    }

    @Test
    public void writesParamsDB() throws IOException {
        String classpath = jar("Game.jar", null, "game/Hello.class").getPath();
        File params = new File(palm, "Params.pdb");
        device.setProperty("palm.midp.param.graphics.depth", "256 Colors");
        device.setProperty("palm.midp.param.proxy.host", "proxy.example");
        device.setProperty("palm.midp.param.proxy.port", "8080");

        // -debugger with -port 40000 should set the debugger flag and the port in the KVM record.
        assertEquals(0, run("-classpath", classpath, "-descriptor", jad.getPath(),
                            "-debugger", "-port", "40000"));

        byte[][] records = records(params);
        // In the KVM record, byte 0 is the debugger flag, bytes 1 and 2 the port, byte 7 the
        // graphics depth and byte 8 the proxy flag, following MakeParamsDB's field order; byte 1
        // of the MIDP record is its depth.
        ByteBuffer kvm = ByteBuffer.wrap(records[0]);
        assertEquals(1, kvm.get(0)); // debugger on
        // The port is written as 16 bits and read back signed: 40000 - 65536 = -25536.
        assertEquals(-25536, kvm.getShort(1));
        assertEquals(8, kvm.get(7)); // graphics depth
        assertEquals(1, kvm.get(8)); // proxy flag
        assertEquals(8, records[1][1]);
        assertEquals("proxy.example:8080", new String(records[2]));

        // An unknown depth name is expected to give depth 1, and an empty host should turn the
        // proxy flag off and leave the proxy record empty.
        device.setProperty("palm.midp.param.graphics.depth", "No such depth");
        device.setProperty("palm.midp.param.proxy.host", "");
        assertEquals(0, run("-classpath", classpath, "-descriptor", jad.getPath()));

        records = records(params);
        assertEquals(1, records[0][7]);
        assertEquals(0, records[0][8]);
        assertEquals(0, records[2].length);

        // "-debugger" last, or "-port" with no value, keeps the default port.
        assertEquals(0, run("-classpath", classpath, "-descriptor", jad.getPath(), "-debugger"));
        assertEquals(0, run("-classpath", classpath, "-descriptor", jad.getPath(), "-debugger", "-port"));
        // Reads the file written by the last run, where -port had no value; the debugger flag must
        // still be on.
        assertEquals(1, records(params)[0][0]);
    }

    @Test
    public void terminateEndsRunningPose() throws Exception {
        File pose = temp.newFile("pose.exe");
        // The emulator path points at a shell script that sleeps for 60 seconds, so the run lasts
        // until terminate ends it.
        Files.write(pose.toPath(), "#!/bin/sh\nexec sleep 60\n".getBytes());
        pose.setExecutable(true);
        device.setProperty(PalmEmulator.POSE_PATH, pose.getPath());
        String classpath = jar("Game.jar", null, "game/Hello.class").getPath();
        final PalmEmulator emulator = new PalmEmulator();
        // An array lets the lambda hand the status back from the other thread, and -1 marks that
        // no result has arrived yet.
        final int[] status = {-1};
        Thread running = new Thread(() -> status[0] = emulator.run(device,
            new String[] {"-classpath", classpath, "-descriptor", jad.getPath()}));
        running.start();

        // terminate is repeated because the first call may come before the process starts; 150
        // tries of 200 ms each bound the wait to about 30 seconds.
        for (int i = 0; i < 150 && running.isAlive(); i++) {
            emulator.terminate();
            running.join(200);
        }

        assertFalse(running.isAlive());
        assertNotEquals(0, status[0]);
    }
}
