/*
 * Stand-in for the maker's LockBox library: a file of named text and binary items. Every create or update is
 * written to the file at once. The passphrase does not key the file (an open with an empty passphrase reads
 * what was created under the admin passphrase); the file is kept readable and writable by its owner alone.
 */
package com.emc.clb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockBox {
    private static final int MAGIC = 0x4C4B4258;
    private static final int NULL_ITEM = 0;
    private static final int TEXT_ITEM = 1;
    private static final int BINARY_ITEM = 2;

    private final File file;
    /** Item name to String, byte[] or null. */
    private final Map items = new HashMap();

    /** Opens an existing box. */
    public LockBox(String path, String passphrase) throws IOException {
        file = new File(path);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            if (in.readInt() != MAGIC) {
                throw new IOException(path + " is not a lockbox file");
            }
            for (int count = in.readInt(); count > 0; count--) {
                String name = in.readUTF();
                int kind = in.readByte();
                byte[] value = null;
                if (kind != NULL_ITEM) {
                    value = new byte[in.readInt()];
                    in.readFully(value);
                }
                items.put(name, kind == TEXT_ITEM ? new String(value, "UTF-8") : (Object) value);
            }
        } finally {
            in.close();
        }
    }

    /** Creates an empty box, replacing any file at the path; the one caller passes true, true. */
    public LockBox(String path, String passphrase, boolean create, boolean overwrite) throws IOException {
        if (!create || !overwrite) {
            throw new IllegalArgumentException("Only creating with overwrite is supported");
        }
        file = new File(path);
        save();
    }

    public boolean containsItem(String name) {
        return items.containsKey(name);
    }

    public void createItem(String name, String text) throws IOException {
        put(name, text, false);
    }

    public void createItem(String name, byte[] bin) throws IOException {
        put(name, bin == null ? null : bin.clone(), false);
    }

    public void updateItem(String name, String text) throws IOException {
        put(name, text, true);
    }

    public void updateItem(String name, byte[] bin) throws IOException {
        put(name, bin == null ? null : bin.clone(), true);
    }

    public String retrieveItemAsText(String name) throws IOException {
        return (String) get(name);
    }

    public byte[] retrieveItemAsBinary(String name) throws IOException {
        byte[] bin = (byte[]) get(name);
        return bin == null ? null : (byte[]) bin.clone();
    }

    private Object get(String name) throws IOException {
        if (!items.containsKey(name)) {
            throw new IOException("No lockbox item " + name);
        }
        return items.get(name);
    }

    private void put(String name, Object value, boolean update) throws IOException {
        if (items.containsKey(name) != update) {
            throw new IOException(update ? "No lockbox item " + name : "Lockbox item " + name + " exists");
        }
        items.put(name, value);
        save();
    }

    /** Writes all items to a new owner-only file beside the box, then moves it over the box. */
    private void save() throws IOException {
        Path temp = new File(file.getPath() + ".tmp").toPath();
        Files.deleteIfExists(temp);
        try {
            Files.createFile(temp, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } catch (UnsupportedOperationException e) {
            Files.createFile(temp);
            File f = temp.toFile();
            f.setReadable(false, false);
            f.setWritable(false, false);
            f.setReadable(true, true);
            f.setWritable(true, true);
        }
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp.toFile())));
        try {
            out.writeInt(MAGIC);
            out.writeInt(items.size());
            for (Iterator it = items.entrySet().iterator(); it.hasNext();) {
                Map.Entry item = (Map.Entry) it.next();
                Object value = item.getValue();
                byte[] bytes = value instanceof String ? ((String) value).getBytes("UTF-8") : (byte[]) value;
                out.writeUTF((String) item.getKey());
                out.writeByte(value == null ? NULL_ITEM : value instanceof String ? TEXT_ITEM : BINARY_ITEM);
                if (bytes != null) {
                    out.writeInt(bytes.length);
                    out.write(bytes);
                }
            }
        } finally {
            out.close();
        }
        Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
