/*
 * Builds a MIDlet suite into a Palm application and runs it in the Palm OS Emulator (POSE). run()
 * checks the arguments: it refuses OTA options and requires a -descriptor value. It asks for the
 * emulator executable if none is configured, then resolves the PRC resource directory and the
 * exclude list. createPRC has generateJar merge the classpath into a temporary jar headed by a
 * manifest from addManifestFile, then converts that jar to a .prc in a child Java process.
 * createParamsDB writes Params.pdb from the device properties, and the emulator is launched with
 * the runtime, the parameters and the application. run must set palmMidpPath and excludePaths
 * before the helpers use them; prcName and jarEntries are filled during jar building and read
 * later, and emu is kept so terminate and the shutdown hook can destroy it.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.ChildProcess;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.ExternalEmulator;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.preferences.PalmPreferences;
import com.sun.kvem.util.EmulatorLocationWindow;
import com.sun.kvem.util.ToolkitResources;
import com.sun.midp.palm.database.MakeParamsDB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class PalmEmulator implements ExternalEmulator {

    /**
     * Device property holding the emulator executable's path; run reads it, and
     * setEmulatorLocation fills it when it is missing or blank.
     */
    public final static String POSE_PATH = "pose.path";
    /**
     * Device property naming the directory that holds Converter.jar and MIDP_g.prc, and where
     * Params.pdb and the .prc are written.
     */
    public final static String PALM_MIDP_PATH = "palm.midp.path";

    /**
     * Device property with a path-separator list of substrings; shouldExclude skips any classpath
     * element or file name containing one of them, ignoring case.
     */
    private final static String EXCLUDE_PATH = "exclude.path";

    /**
     * If any of these arguments appears, run prints an error and returns 1 before building
     * anything.
     */
    private static Set otaPropertyKeys = new TreeSet(Arrays.asList(new String[] {
        "-transient", "-install", "-run", "-remove", "-list", "-storageNames"
    }));

    /**
     * Main-section attributes an input jar's manifest must all carry before generateJar will hand
     * that jar to the converter unchanged.
     */
    private static String[] ManifestKeys = {
        "MIDlet-Name",
        "MIDlet-Vendor",
        "MIDlet-Version",
        "Manifest-Version",
        "MicroEdition-Configuration",
        "MicroEdition-Profile"
    };

    /**
     * Indexed by the position of the matching string in PalmPreferences.graphicDepths, so the two
     * arrays must stay in the same order and this one must be at least as long.
     */
    private static final byte[] graphicDepthValues = new byte[] {
        1, 2, 4, 8, 16, 24
    };

    private static final Debug debug = Debug.create(PalmEmulator.class);

    /**
     * After run normalizes it, this always ends with File.separator, so file names are appended to
     * it directly.
     */
    private String palmMidpPath; // directory where the PRC resources live
    private String[] excludePaths; // classpath elements to leave out

    /**
     * Emulator process; null until run launches it.
     */
    private Process emu;
    /**
     * Used as a set of entry names already written to the temporary jar (values are empty
     * strings), so a name met again in a later jar is skipped.
     */
    private Map jarEntries;
    /**
     * MIDlet-Name of the completed manifest, passed to the emulator as the application to start.
     */
    private String prcName;

    /**
     * Lets a file chooser navigate into directories and pick files ending in ".exe" in any letter
     * case.
     */
    private static class ExeFileFilter extends FileFilter {
        // Accept all directories and all EXE files.
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return true;
            }

            return (f.getName().toLowerCase().endsWith(".exe"));
        }

        // The description of this filter
        public String getDescription() {
            return ToolkitResources.getString("EXE_FILES");
        }
    }


    /**
     * Shutdown hook that kills the emulator if the JVM exits while run is still waiting on it.
     */
    private class ShutdownHook extends Thread {
        public void run() {
            if (emu != null) {
                emu.destroy();
            }
        }
    }

    /**
     * Fills missing MIDlet attributes in the JAD and rewrites the JAD file in place. It copies the
     * result plus manifest defaults into a temporary MANIFEST.MF, then writes that as the jar's
     * first entry. An IOException is only logged, leaving the jar without this manifest.
     */
    private void addManifestFile(JarOutputStream jarStream, String descriptorName) {
        byte[] buffer = new byte[1024];
        try {

            // Fill in the required MIDlet attributes of the jad
            // where they are missing
            File descriptorFile = new File(descriptorName);
            PropertiesFile jad = new PropertiesFile(descriptorFile);

            // MIDlet-Jar-URL and MIDlet-Jar-Size IMPORTANT!
            setManifestProperty("MIDlet-Jar-URL", "", jad);
            setManifestProperty("MIDlet-Jar-Size", "", jad);
            setManifestProperty("MIDlet-Name", "Auto-generated", jad);
            setManifestProperty("MIDlet-Vendor", "Auto-generated", jad);
            setManifestProperty("MIDlet-Version", "Auto-generated", jad);

            // Write the completed descriptor back
            FileOutputStream jadStream = new FileOutputStream(descriptorFile);
            jad.save(jadStream);
            jadStream.close();

            // Use the jad to create a Manifest
            PropertiesFile properties = new PropertiesFile();
            // The manifest starts as a copy of the whole JAD list, so JAD-only keys such as
            // MIDlet-Jar-URL also reach the manifest.
            properties.setPropertiesList(jad.getPropertiesList());
            setManifestProperty("Manifest-Version", "1.0", properties);
            setManifestProperty("MicroEdition-Configuration", "CLDC-1.0", properties);
            setManifestProperty("Created-By", "Auto-generated", properties);
            setManifestProperty("MicroEdition-Profile", "MIDP-1.0", properties);

            prcName = properties.getProperty("MIDlet-Name");

            String tempDirPath = System.getProperty("java.io.tmpdir");
            File manifestFile = new File(tempDirPath, "MANIFEST.MF");
            FileOutputStream manifestStream = new FileOutputStream(manifestFile);
            properties.save(manifestStream);
            manifestStream.close();

            FileInputStream fileloc = new FileInputStream(manifestFile);
            int nRead;
            // Recording the name in jarEntries makes generateJar skip the META-INF/MANIFEST.MF of
            // every input jar, so this generated manifest is the one kept.
            jarStream.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            while ((nRead = fileloc.read(buffer)) > 0) {
                jarStream.write(buffer, 0, nRead);
            }
            jarStream.closeEntry();
            jarEntries.put("META-INF/MANIFEST.MF", "");

            fileloc.close();
            manifestFile.delete();
        } catch (IOException ioe) {
            debug.exception(1,ioe);
        }

    }

    /**
     * Returns false at the first required key that is absent.
     */
    private boolean checkManifest(Manifest manifest) {
        // The MIDlet keys stand in the main section, not in the per-entry sections.
        Attributes manifestMap = manifest.getMainAttributes();
        for(int i = 0; i < ManifestKeys.length; i++) {
            if (manifestMap.getValue(ManifestKeys[i]) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes Params.pdb into palmMidpPath and returns its path. Only the first "-debugger" counts,
     * and its port is read only when "-port N" follows directly. For example, "-debugger -port
     * 2800" gives enableDebugger 1 and port 2800. A non-numeric port throws NumberFormatException
     * out of this method, and the short cast keeps the low 16 bits, so 40000 is stored as -25536.
     */
    private String createParamsDB(Properties devProperties, String[] argv) {

        String prefsDBPath = palmMidpPath + "Params.pdb";

        // Create a Parameters file (suitable for use in debugging)
        MakeParamsDB prefsDB = new MakeParamsDB();
        MakeParamsDB.KVMprefsStruct KVMprefs = new MakeParamsDB.KVMprefsStruct(prefsDB);
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-debugger")) {
                KVMprefs.enableDebugger = 1;
                if (i + 2 < argv.length && argv[i + 1].equals("-port")) {
                    KVMprefs.debuggerPort = (short)Integer.parseInt(argv[i + 2]);
                }
                break;
            }
        }
        KVMprefs.networking = 2;

        // Now get the KVMprefs from the devProperties
        KVMprefs.showHeapStats = (byte) (devProperties.getProperty(PalmPreferences.SHOW_HEAP_STATUS, "false").toLowerCase().equals("true")?1:0);
        KVMprefs.saveOutput = (byte) (devProperties.getProperty(PalmPreferences.SAVE_OUTPUT, "false").toLowerCase().equals("true")?1:0);
        KVMprefs.doubleBuffer = (byte) (devProperties.getProperty(PalmPreferences.DOUBLE_BUFFER, "false").toLowerCase().equals("true")?1:0);
        String sGraphicsDepth = devProperties.getProperty(PalmPreferences.GRAPHICS_DEPTH, "");
        // A missing or unknown depth leaves index 0, so graphicDepthValues[0], which is 1, is
        // used; a match at position 3 would give 8.
        int index = 0;
        for(int i = 0; i < PalmPreferences.graphicDepths.length; i += 1) {
            if (PalmPreferences.graphicDepths[i].equals(sGraphicsDepth)) {
                index = i;
                break;
            }
        }
        KVMprefs.graphicsDepth = graphicDepthValues[index];
        // Copying doubleBuffer and graphicsDepth from KVMprefs keeps both records in agreement.
        MakeParamsDB.MIDprefsStruct MIDprefs = new MakeParamsDB.MIDprefsStruct(prefsDB);
        MIDprefs.doubleBuffer = KVMprefs.doubleBuffer;
        MIDprefs.graphicsDepth = KVMprefs.graphicsDepth;
        MIDprefs.hideSoftBtns = (byte) (devProperties.getProperty(PalmPreferences.HIDE_SOFT_BTNS, "false").toLowerCase().equals("true")?1:0);
        String sKeypadKind = devProperties.getProperty(PalmPreferences.KEYPAD_KIND, "");
        index = 0;
        for(int i = 0; i < PalmPreferences.keypadKinds.length; i += 1) {
            if (PalmPreferences.keypadKinds[i].equals(sKeypadKind)) {
                index = i;
                break;
            }
        }
        // Keypad kind and place are stored as their index in the PalmPreferences arrays, falling
        // back to 0 when unmatched.
        MIDprefs.keypadKind = (byte)index;
        String sKeypadPlace = devProperties.getProperty(PalmPreferences.KEYPAD_PLACE, "");
        index = 0;
        for(int i = 0; i < PalmPreferences.keypadPlaces.length; i += 1) {
            if (PalmPreferences.keypadPlaces[i].equals(sKeypadPlace)) {
                index = i;
                break;
            }
        }
        MIDprefs.keypadPlace = (byte)index;

        // accessing proxy settings
        String proxyHost = devProperties.getProperty(PalmPreferences.PROXY_HOST);
        debug.println(3, "Device properties' proxy host: <" + proxyHost + ">");
        String proxyPort = devProperties.getProperty(PalmPreferences.PROXY_PORT);
        debug.println(3, "Device properties' proxy port: <" + proxyPort + ">");

        // A missing or empty host means no proxy. A host without a port is used alone; otherwise
        // the value is "host:port", so "proxy" and "8080" give "proxy:8080", and an empty port
        // gives "proxy:".
        String proxy = null;
        if (proxyHost != null && ! proxyHost.equals("")) {
            proxy = proxyPort == null ? proxyHost : proxyHost + ":" + proxyPort;
        }

        debug.println(3, "proxy to POSE: <" + proxy + ">");

        if (proxy != null) {
            KVMprefs.useHttpProxy = 1;
        }

        MakeParamsDB.HTTPProxyPrefs httpProxyPrefs = new MakeParamsDB.HTTPProxyPrefs(prefsDB, proxy);

        try {
            // A write failure is only warned about; the path is still returned and run launches
            // the emulator with whatever file is there.
            prefsDB.writeParamsDB(prefsDBPath, KVMprefs, MIDprefs, httpProxyPrefs);
        } catch (IOException ioe) {
            Debug.warning("Could not write parameters database.");
            debug.exception(1, ioe);
        }
        return prefsDBPath;
    }

    /**
     * Builds the .prc for the suite and returns its path, or null if launching the converter fails
     * or is interrupted. If an option repeats, its last value wins, and either one falls back to
     * "." when absent.
     */
    private String createPRC(Properties devProperties, String[] argv) {
        String jarFileName = ".";
        String descriptorFileName = ".";
        // Go through the args to find the JAR File we are to convert and
        // the JAD file we are to use
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals("-descriptor") && i + 1 < argv.length) {
                descriptorFileName = argv[i + 1];
            }
            if (argv[i].equals("-classpath") && i + 1 < argv.length) {
                jarFileName = argv[i + 1];
            }
        }

        File temp = new File(descriptorFileName);
        String jadName = temp.getName();
        // Drops the last four characters, expecting a ".jad" extension: "Games.jad" gives
        // palmMidpPath + "Games.prc". A name shorter than four characters throws
        // StringIndexOutOfBoundsException.
        jadName = jadName.substring(0, jadName.length() - 4);
        String prcFileName = palmMidpPath + jadName + ".prc";

        String jarFile = generateJar(jarFileName, descriptorFileName);
        debug.println(3, "Converting jar->" + jarFile);

        // The converter runs in a separate JVM, "java" from the PATH, with Converter.jar from
        // palmMidpPath on its classpath.
        String command[] = {
            "java",
            "-cp",
            palmMidpPath + "Converter.jar",
            "com.sun.midp.palm.database.MakeMIDPApp",
            "-creator", "mJav",
            "-type", "Data",
            "-jad", descriptorFileName,
            "-o", prcFileName,
            jarFile
        };

        try {

            // Use MakeMIDPApp to complete the task
            ChildProcess child = new ChildProcess(Runtime.getRuntime().exec(command));

            // Wait for the child to terminate.
            child.waitFor();
            // A nonzero exit value is only logged, not treated as failure; only the caught
            // exceptions turn the result into null.
            int result = child.exitValue();

            debug.println(4, "Conversion returned->" + result);

            // Raw output to avoid all the debug message
            System.out.println("Wrote: " + prcFileName);

        } catch (IOException poe) {
            debug.exception(1, poe);
            prcFileName = null;
        } catch (InterruptedException ie) {
            debug.exception(1, ie);
            prcFileName = null;
        }
        return prcFileName;
    }

    /**
     * Returns the input jar's own path when the classpath is a single jar with a compliant
     * manifest. Otherwise it returns a temporary jar merged from every non-excluded element, or
     * null if the temporary file cannot be created or opened.
     */
    private String generateJar(String jarFileName, String descriptorFileName) {
        String jarName = null;

        StringTokenizer st = new StringTokenizer(jarFileName, File.pathSeparator);

        // Only reuse an existing manifest if we have one jar file(with path) as input
        boolean bOnlyOneTokenInClasspath = st.countTokens() == 1;
        JarOutputStream jos = null;
        JarInputStream jis = null;
        FileOutputStream fos = null;
        JarFile jar = null;
        byte[] buffer = new byte[1024];
        File tempJarFile = null;
        // Reset on each call so names from an earlier conversion do not suppress entries.
        jarEntries = new HashMap();

        try {
            tempJarFile = File.createTempFile("prc", ".jar");
            // Left on disk until JVM exit because the converter reads it after this method
            // returns.
            tempJarFile.deleteOnExit();
            jarName = tempJarFile.getCanonicalPath();
            debug.println(4, "temp jar->" + jarName);

            fos = new FileOutputStream(tempJarFile);

            jos = new JarOutputStream(fos);

            // Insert our manifest file into the jar first
            // including whatever content is in the JAD
            // in case we have to make one for them
            addManifestFile(jos, descriptorFileName);

            while(st.hasMoreTokens()) {
                String elem = st.nextToken();
                if (shouldExclude(elem))
                    continue;

                if (elem.toLowerCase().endsWith(".jar") || elem.toLowerCase().endsWith(".zip")) {
                    try {
                        if (elem.toLowerCase().endsWith(".jar") && bOnlyOneTokenInClasspath) {
                            FileInputStream fis = new FileInputStream(elem);
                            jis = new JarInputStream(fis);
                            Manifest manifest = jis.getManifest();
                            jis.close();
                            if (manifest != null && checkManifest(manifest)) {
                                debug.println(4, "Manifest->" + manifest);
                                // Closing completes a temporary jar that holds only the manifest;
                                // the caller receives the original jar path instead.
                                jos.close();
                                return elem;
                            } else {
                            // It appears that the jar file has no manifest or it does
                            // not comply with MIDP 1.0 manifest so we will
                            // have to generate it overwritting any MANIFEST that
                            // may exist inside the jar file
                                debug.println(1,"It appears your JAR file does not include a MIDP compliant manifest file.\nProceeding to generate one");
                            }
                        }

                        // Any jar or zip that is not reused is merged entry by entry; the first
                        // element supplying a given name wins.
                        jar = new JarFile(elem);
                        
                        Enumeration oEnum = jar.entries();
                        JarEntry entry;


                        while(oEnum.hasMoreElements()) {
                            try {
                                entry = (JarEntry) oEnum.nextElement();
                                if (!jarEntries.containsKey(entry.getName())) {
                                    jarEntries.put(entry.getName(), "");

                                    debug.println(4, "Copying entry: {0}",entry.getName());
                                    jos.putNextEntry(entry);

                                    InputStream ins = jar.getInputStream(entry);

                                    // Now copy the file bytes
                                    int nRead;
                                    while ((nRead = ins.read(buffer)) > 0) {
                                        jos.write(buffer, 0, nRead);
                                    }

                                    debug.println(4, "Closing entry...");
                                    jos.closeEntry();
                                }
                            } catch (ZipException zex) {
                                debug.println(4, zex.getMessage());
                                // A ZipException about a duplicate entry is ignored and copying
                                // goes on. Any other one reaches the catch below, which logs it,
                                // closes this jar, skips its remaining entries and moves on to the
                                // next element.
                                if (zex.getMessage() == null ||
                                    zex.getMessage().indexOf("duplicate") == -1) {
                                    debug.println(4, "Propagating exception");
                                    throw zex;
                                }
                            }
                        }
                        jar.close();
                        jar = null;
                    } catch (IOException ioe) {
                        debug.exception(1, ioe);
                        try {
                            if (jar != null) jar.close();
                        } catch (IOException ignore) { }
                    }

                } else {
                    // A directory is added recursively with names relative to itself; a plain file
                    // goes to the jar root under its bare name and is not recorded in jarEntries.
                    try {
                        File directory = new File(elem);
                        if (directory.isDirectory()) {
                            recurseDirectory(jos, directory, "");
                        } else {
                            FileInputStream fis = new FileInputStream(directory);
                            jos.putNextEntry(new JarEntry(directory.getName()));
                            int nRead;
                            while ((nRead = fis.read(buffer)) > 0) {
                                jos.write(buffer, 0, nRead);
                            }
                            fis.close();
                            jos.closeEntry();
                        }
                    } catch (IOException ioe) {
                        debug.exception(1, ioe);
                    }
                }

            }

            // Failing to close is only logged; the temporary jar's path is still returned.
            try {
                jos.close();
            } catch (IOException ioe) {
                debug.exception(1, ioe);
            }
        } catch (IOException ioe) {
            debug.exception(1, ioe);
            jarName = null;
        }

        return jarName;
    }

    /**
     * Splits a path-separator list, returning an empty array for null so shouldExclude's loop does
     * nothing. StringTokenizer drops empty pieces, so "a::b" with ":" as separator gives
     * {"a","b"}.
     */
    private String[] parsePathElements(String paths) {
        if (paths == null) return new String[0];
        StringTokenizer st = new StringTokenizer(paths,File.pathSeparator);
        int num = st.countTokens();
        String[] tokens = new String[num];

        for(int i = 0; i < num; i++)
            tokens[i] = st.nextToken();

        return tokens;
    }

    /**
     * Entry names are currentPrefix plus the file name, with "/" added per subdirectory, so
     * classes/com/x/A.class under root "classes" becomes "com/x/A.class". Exclusion is tested on
     * each single name, not the full path. An IOException ends this directory's listing but not
     * the caller's.
     */
    private void recurseDirectory(JarOutputStream jos, File directory, String currentPrefix) {

        File[] files = directory.listFiles();
        byte[] buffer = new byte[1024];

        try {
            for(int i = 0; i < files.length; i++) {
                if (shouldExclude(files[i].getName())) continue;

                if (!files[i].isDirectory()) {
                    FileInputStream fis = new FileInputStream(files[i]);
                    jos.putNextEntry(new JarEntry(currentPrefix + files[i].getName()));
                    int nRead;
                    while ((nRead = fis.read(buffer)) > 0)
                        jos.write(buffer, 0, nRead);
                    fis.close();

                    jos.closeEntry();
                    jarEntries.put(currentPrefix + files[i].getName(), "");
                } else {
                    recurseDirectory(jos, files[i], currentPrefix + files[i].getName() + "/");
                }
            }
        } catch (IOException ioe) {
            debug.exception(1, ioe);
        }
    }

    /**
     * Returns the emulator's exit status, or 1 for OTA options, a missing descriptor, no emulator
     * path, no .prc, or a launch error.
     */
    public int run(Properties devProperties, String[] argv) {

        // Get the Propertymanager
        DevicePropertyManager propManager = ProfileEnvironment.getDevicePropertyManager();

        // Dump our arguments for debug reasons
        if (debug.level(4)) {
            for(int i = 0; i < argv.length; i++) {
                debug.println(4, "argv[" + i + "]->" + argv[i]);
            }
            Enumeration oEnum = devProperties.keys();
            while(oEnum.hasMoreElements()) {
                Object obj = oEnum.nextElement();
                debug.println(4, obj + " - " + devProperties.get(obj));
            }
        }

        // parse args to check for valid input,
        // i.e. contains -descriptor arg and not
        // any OTA calls
        boolean bFoundDescriptor = false;
        boolean bOTACall = false;

        // Scanning stops at the first OTA option; "-descriptor" counts only when a value follows
        // it.
        int i = 0;
        while(i < argv.length && !bOTACall) {
            if (argv[i].equals("-descriptor")) {
                if (i + 1 < argv.length) {
                    bFoundDescriptor = true;
                }
            }
            if (otaPropertyKeys.contains(argv[i])) {
                bOTACall = true;
            }
        i++;
        }

        if (bOTACall) {
            System.err.println("MIDP-Palm emulation does not support OTA");
            return 1;
        }

        // POSE cannot be run without a descriptor
        if (!bFoundDescriptor) {
            System.err.println("A descriptor must be specified for MIDP-Palm.");
            return 1;
        }

        // If we do not know where POSE lives, ask for it
        if (!devProperties.containsKey(POSE_PATH) || devProperties.getProperty(POSE_PATH).trim().equals("")) {
            // If the user supplies no location, POSE_PATH stays unset; the PRC and parameters are
            // still built, but the launch step below returns 1.
            setEmulatorLocation(propManager,devProperties);
        }

        // Create our base palmMidpPath from the palm.midp.path device property
        File palmMidpDir = DevicePropertyManager.getResourceFile(devProperties, devProperties.getProperty(PALM_MIDP_PATH));
        try {
            // A canonicalization failure is ignored and the uncanonical path is kept.
            palmMidpDir = palmMidpDir.getCanonicalFile();
        } catch (IOException ioe) { }
        palmMidpPath = palmMidpDir.toString();

        palmMidpPath +=
            (palmMidpPath.endsWith(File.separator)) ?
            "" : File.separator;

        // Get a list of exclude paths from the .prc translation
        String excludeProp = devProperties.getProperty(EXCLUDE_PATH);
        debug.println(4, "exclude->"+excludeProp);
        excludePaths        = parsePathElements(excludeProp);

        // Now send all this off to POSE
        String prcFile = createPRC(devProperties, argv);

        if (prcFile != null && !prcFile.trim().equals("")) {
            String datapath    = createParamsDB(devProperties, argv);

            StringBuffer cmd = new StringBuffer();
            // "-load_apps" gets a comma-separated list: the MIDP runtime PRC, the parameters
            // database, then the application PRC.
            cmd.append(palmMidpPath + "MIDP_g.prc");
            cmd.append(",");
            cmd.append(datapath);
            cmd.append(",");
            cmd.append(prcFile);

            try {
                if (devProperties.containsKey(POSE_PATH) && !devProperties.getProperty(POSE_PATH).trim().equals("")) {
                    // prcName was set by addManifestFile during this run's createPRC call.
                    emu = Runtime.getRuntime().exec(new String[] {
                        devProperties.getProperty(POSE_PATH),
                        "-load_apps",
                        cmd.toString(),
                        "-run_app",
                        prcName
                    });

                    Thread eventThread =
                        new ShutdownHook();

                    // The hook is added before waiting so the emulator dies with the JVM. It is
                    // removed afterwards because the process has already ended.
                    Runtime.getRuntime().addShutdownHook(eventThread);
                    int status = emu.waitFor();
                    debug.println(4, "Removing hook ...");

                    Runtime.getRuntime().removeShutdownHook(eventThread);

                    return status;
                } else {
                    return 1;
                }
            } catch (InterruptedException e) {
                System.out.println("Emulator interrupted");
                return 1;
            } catch (IOException ie) {
                System.out.println(ie);
                return 1;
            }
        } else {
            Debug.warning("No .prc to run");
        }

        return 1;
    }

    /**
     * Asks the user for the emulator executable. Only when gui.edit() returns true is the name
     * stored, both in devProperties for this run and persistently for the current device name. A
     * persisting failure is only logged, while the in-memory value still lets this run continue.
     * The frame serves as the dialog's owner and is disposed afterwards.
     */
    private void setEmulatorLocation(DevicePropertyManager devPM,Properties devProperties) {
        // Locate the executable
        JFrame guiFrame = new JFrame();

        EmulatorLocationWindow gui = new EmulatorLocationWindow(guiFrame, ToolkitResources.getString("POSE_LOCATION"), ToolkitResources.getString("POSE_LOCATION_TEXT"));

        if (gui.edit()) {
            String sEmulator = gui.getEmulatorFilename();
            debug.println(3, "POSE located at -> '" + sEmulator + "'");
            devProperties.put(POSE_PATH,sEmulator);
            try {
                devPM.setDeviceProperty(devProperties.getProperty(DevicePropertyManager.DEVICE_NAME),POSE_PATH,sEmulator,true);
            } catch (IOException ioe) {
                debug.exception(1,ioe);
            }
        }
        guiFrame.dispose();
    }

    /**
     * Sets the key only when it is absent, so existing values are never overwritten.
     */
    private void setManifestProperty(String key, String value, PropertiesFile properties) {
        if (properties.getProperty(key) == null) {
            properties.setProperty(key, value);
        }
    }

    /**
     * Case-insensitive substring test, so an exclude entry "test" also skips "lib/TestUtils.jar".
     * excludePaths must already be set by run.
     */
    private boolean shouldExclude(String elem) {
        elem = elem.toLowerCase();
        debug.println(4, "checking->" + elem);

        // Skip midpapi.zip and .jad files
        if ((elem.indexOf("midpapi.zip") > -1) || elem.endsWith(".jad"))
            return true;

        for(int x = 0; x < excludePaths.length; x++) {
            if (elem.indexOf(excludePaths[x].toLowerCase()) > -1) {
                debug.println(4, "excluding->" + elem);
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys the emulator if it was launched, which ends the waitFor in run.
     */
    public void terminate() {
        if (emu != null) {
            emu.destroy();
        }
    }

}
