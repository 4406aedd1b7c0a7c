package com.sun.midp.palm.database;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the parameters database, Params.pdb, that the Palm MIDP runtime loads beside the
 * application: one record of KVM preferences, one of MIDP preferences and one of the HTTP proxy.
 */
public class MakeParamsDB {

    /**
     * Seconds from 1904-01-01, where Palm dates start, to 1970-01-01.
     */
    private static final long PALM_EPOCH_OFFSET = 2082844800L;

    /**
     * writeParamsDB writes these fields in declared order, 9 bytes in all. graphicsDepth sits at
     * byte 7 and useHttpProxy at byte 8, so reordering or resizing them moves both.
     */
    public static class KVMprefsStruct {
        public byte enableDebugger;
        public short debuggerPort;
        public byte networking;
        public byte showHeapStats;
        public byte saveOutput;
        public byte doubleBuffer;
        public byte graphicsDepth;
        public byte useHttpProxy;

        public KVMprefsStruct(MakeParamsDB db) {
        }
    }

    /**
     * Written as 5 bytes in declared order, so graphicsDepth is byte 1.
     */
    public static class MIDprefsStruct {
        public byte doubleBuffer;
        public byte graphicsDepth;
        public byte hideSoftBtns;
        public byte keypadKind;
        public byte keypadPlace;

        public MIDprefsStruct(MakeParamsDB db) {
        }
    }

    public static class HTTPProxyPrefs {
        /**
         * "host:port", or null for no proxy.
         */
        public final String proxy;

        public HTTPProxyPrefs(MakeParamsDB db, String proxy) {
            this.proxy = proxy;
        }
    }

    /**
     * Writes the three records, each struct's fields in their declared order and the proxy as its
     * text (empty for none).
     */
    public void writeParamsDB(String path, KVMprefsStruct kvmPrefs, MIDprefsStruct midPrefs,
                              HTTPProxyPrefs proxyPrefs) throws IOException {
        ByteArrayOutputStream kvmRecord = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(kvmRecord);
        out.writeByte(kvmPrefs.enableDebugger);
        // Two bytes, big-endian. A port above 32767 reads back negative as a short: 40000 reads as
        // -25536.
        out.writeShort(kvmPrefs.debuggerPort);
        out.writeByte(kvmPrefs.networking);
        out.writeByte(kvmPrefs.showHeapStats);
        out.writeByte(kvmPrefs.saveOutput);
        out.writeByte(kvmPrefs.doubleBuffer);
        out.writeByte(kvmPrefs.graphicsDepth);
        out.writeByte(kvmPrefs.useHttpProxy);

        byte[] midRecord = {
            midPrefs.doubleBuffer, midPrefs.graphicsDepth, midPrefs.hideSoftBtns,
            midPrefs.keypadKind, midPrefs.keypadPlace
        };
        // No proxy gives an empty record, zero bytes long.
        String proxy = proxyPrefs.proxy == null ? "" : proxyPrefs.proxy;

        writeDatabase(path, "Params", "Data", "mJav", null, new byte[][] {
            kvmRecord.toByteArray(), midRecord, proxy.getBytes(StandardCharsets.ISO_8859_1)
        });
    }

    /**
     * Writes a Palm database file, big-endian: the 78-byte header, the record list, then the
     * records. With resourceTypes null it is a record database (PDB), whose list entries are each
     * record's offset, attributes (0) and unique ID; otherwise it is a resource database (PRC),
     * whose entries are each resource's type, ID and offset.
     */
    public static void writeDatabase(String path, String name, String type, String creator,
                                     String[] resourceTypes, byte[][] records) throws IOException {
        DataOutputStream out = new DataOutputStream(
            new BufferedOutputStream(new FileOutputStream(path)));
        try {
            byte[] nameField = new byte[32];
            byte[] nameBytes = name.getBytes(StandardCharsets.ISO_8859_1);
            // At most 31 bytes are copied, so the 32-byte field always ends in a zero byte. Longer
            // names are cut.
            System.arraycopy(nameBytes, 0, nameField, 0, Math.min(nameBytes.length, 31));
            out.write(nameField);
            out.writeShort(resourceTypes == null ? 0 : 1); // attributes: 1 is a resource database
            out.writeShort(1); // version
            // Seconds since 1970 plus the offset. For 1,000,000,000 seconds that is 3,082,844,800,
            // above Integer.MAX_VALUE. The int is negative, but its four bytes are the unsigned
            // value.
            int now = (int) (System.currentTimeMillis() / 1000 + PALM_EPOCH_OFFSET);
            out.writeInt(now); // creation date
            out.writeInt(now); // modification date
            out.writeInt(0); // last backup date
            out.writeInt(0); // modification number
            out.writeInt(0); // application info
            out.writeInt(0); // sort info
            // writeBytes keeps the low byte of each char. type and creator must be exactly 4
            // characters each, or the 78-byte header and every offset below shift.
            out.writeBytes(type);
            out.writeBytes(creator);
            out.writeInt(0); // unique ID seed
            out.writeInt(0); // next record list
            out.writeShort(records.length);

            // The 78-byte header, then 8 bytes a record entry or 10 a resource entry. Three
            // records put the first one at 78 + 3 * 8 = 102.
            int offset = 78 + records.length * (resourceTypes == null ? 8 : 10);
            for (int i = 0; i < records.length; i++) {
                if (resourceTypes == null) {
                    out.writeInt(offset);
                    // The high byte, 0, is the attribute byte, and the low three bytes are the
                    // unique ID, counting from 1.
                    out.writeInt(i + 1); // attributes 0, then a 3-byte unique ID
                } else {
                    // resourceTypes must be as long as records, each entry 4 characters.
                    out.writeBytes(resourceTypes[i]);
                    out.writeShort(i + 1);
                    out.writeInt(offset);
                }
                // The records below are written back to back in the same order, so each offset is
                // the sum of the lengths before it.
                offset += records[i].length;
            }
            for (int i = 0; i < records.length; i++) {
                out.write(records[i]);
            }
        } finally {
            // Closing also flushes the buffer. After an exception, the partly written file stays.
            out.close();
        }
    }
}
