package com.sun.kvem.environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A started process whose output is copied to System.out, and its error output to System.err,
 * from the constructor on.
 */
public class ChildProcess {

    private final Process process;
    private final Thread[] copiers;

    public ChildProcess(Process process) {
        this.process = process;
        // Both copiers start here, before the caller can wait, so a child that fills its output
        // pipe is not left blocked without a reader.
        copiers = new Thread[] {
            copy(process.getInputStream(), System.out),
            copy(process.getErrorStream(), System.err)
        };
    }

    private static Thread copy(final InputStream in, final OutputStream out) {
        Thread copier = new Thread() {
            public void run() {
                try {
                    in.transferTo(out);
                } catch (IOException ignore) {
                    // The child is gone.
                }
            }
        };
        // Daemon threads, so a copier still reading never keeps the JVM running.
        copier.setDaemon(true);
        copier.start();
        return copier;
    }

    /**
     * Waits for the child and for the copying of its output.
     */
    public void waitFor() throws InterruptedException {
        process.waitFor();
        // Joining after waitFor lets the child's last output reach System.out and System.err
        // before the caller goes on.
        for (int i = 0; i < copiers.length; i++) {
            copiers[i].join();
        }
    }

    public int exitValue() {
        return process.exitValue();
    }
}
