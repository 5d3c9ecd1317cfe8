// Part of the Realm Java stand-in (not a public Realm class): the data of one realm file, shared by
// every open Realm instance of that file. Objects are the app's model classes, kept in memory as
// they are and written to the file field by field (by reflection) on each commit.
//
// File layout: a 4096-byte header page (magic, flags, key check, IV, MAC, body length), then the
// body: for each class its name, its field names and its rows. With a 64-byte encryption key the
// body is encrypted (AES-256-CTR with the key's first 32 bytes, HMAC-SHA256 with the whole key) and
// the header holds an HMAC of a random salt, so opening the file with another key fails as a real
// encrypted realm does (RealmFileException, ACCESS_ERROR).
package io.realm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmFileException;
import io.realm.exceptions.RealmMigrationNeededException;

/**
 * Keeps one in-memory copy of each open file path, counted by acquire and release, and rewrites
 * the whole file on each commit. The file layout is this store's own and not the format Realm
 * itself writes, so a file made here cannot be opened by Realm, and a file made by Realm fails the
 * magic check here.
 */
final class RealmStore {

    private static final byte[] MAGIC = "RSTORE01".getBytes(StandardCharsets.US_ASCII);
    static final int HEADER_SIZE = 4096;
    private static final Map<String, RealmStore> OPEN = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final File file;
    final ReentrantLock writeLock = new ReentrantLock();
    private int refCount;
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();
    /** Sections of classes this process does not know; written back unchanged. */
    private final Map<String, byte[]> unknownTables = new LinkedHashMap<>();
    private byte[] snapshot;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.file = new File(configuration.getPath());
    }

    // ---- opening and closing ----

    static RealmStore acquire(RealmConfiguration configuration) {
        synchronized (OPEN) {
            String path = configuration.getPath();
            RealmStore store = OPEN.get(path);
            if (store != null) {
                // Only the keys are compared, so a second configuration for the same path that
                // differs in modules or deleteRealmIfMigrationNeeded silently shares the store
                // opened with the first. Realm also throws IllegalArgumentException when the two
                // configurations are not equal at all.
                if (!Arrays.equals(store.configuration.keyOrNull(), configuration.keyOrNull())) {
                    throw new IllegalArgumentException("Wrong key used to decrypt Realm: " + path
                            + ". Configurations cannot be different if used to open the same file.");
                }
            } else {
                store = new RealmStore(configuration);
                store.open();
                OPEN.put(path, store);
            }
            store.refCount++;
            return store;
        }
    }

    void release() {
        synchronized (OPEN) {
            if (--refCount <= 0 && OPEN.get(file.getAbsolutePath()) == this) {
                OPEN.remove(file.getAbsolutePath());
            }
        }
    }

    static boolean isOpen(String path) {
        synchronized (OPEN) {
            return OPEN.containsKey(path);
        }
    }

    private void open() {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Cannot create the folder of " + file);
        }
        try {
            new File(file.getPath() + ".lock").createNewFile();
        } catch (IOException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Cannot create the lock file of " + file, e);
        }
        if (!file.exists()) {
            save();
            return;
        }
        byte[] body = readBody();
        try {
            decode(body, true);
        } catch (RealmMigrationNeededException e) {
            if (!configuration.shouldDeleteRealmIfMigrationNeeded()) throw e;
            tables.clear();
            unknownTables.clear();
            save();
        }
    }

    // ---- rows ----

    /** The live rows of a class. Callers hold the store's monitor. */
    List<Object> rows(Class<?> type) {
        List<Object> rows = tables.get(type);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(type, rows);
        }
        return rows;
    }

    Set<String> classNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> type : configuration.getModelClasses()) names.add(internalName(type));
        synchronized (this) {
            for (Class<?> type : tables.keySet()) names.add(internalName(type));
            names.addAll(unknownTables.keySet());
        }
        return names;
    }

    static String internalName(Class<?> type) {
        RealmClass realmClass = type.getAnnotation(RealmClass.class);
        if (realmClass != null && !realmClass.name().isEmpty()) return realmClass.name();
        return type.getSimpleName();
    }

    void checkInSchema(Class<?> type) {
        Set<Class<?>> allowed = configuration.getModelClasses();
        if (!allowed.isEmpty() && !allowed.contains(type)) {
            throw new RealmException(type.getName() + " is not part of the schema for this Realm");
        }
    }

    /** The fields a model class stores: every non-static, non-transient field up to Object. */
    static List<Field> fields(Class<?> type) {
        List<Field> list = FIELDS.get(type);
        if (list != null) return list;
        list = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) continue;
                f.setAccessible(true);
                list.add(f);
            }
        }
        FIELDS.put(type, list);
        return list;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) return f;
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + internalName(type) + "'.");
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        }
        return null;
    }

    static Object get(Field f, Object row) {
        try {
            return f.get(row);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read field " + f.getName(), e);
        }
    }

    static Object newInstance(Class<?> type) {
        try {
            Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException(type.getName() + " must have a constructor without arguments", e);
        }
    }

    /** Copies every stored field of from into to. */
    static void copyFields(Object from, Object to) {
        try {
            for (Field f : fields(from.getClass())) f.set(to, f.get(from));
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot copy " + from.getClass().getName(), e);
        }
    }

    // ---- transactions ----

    /** Remembers the committed state so cancelTransaction can go back to it. */
    synchronized void beginWrite() {
        snapshot = encode();
    }

    synchronized void commitWrite() {
        snapshot = null;
        save();
    }

    synchronized void cancelWrite() {
        if (snapshot != null) {
            // The rows come back as new instances built from the snapshot. Objects read before the
            // cancel are then no longer the stored ones, and later queries return other instances.
            // In Realm, objects that existed before the transaction stay valid and show the
            // rolled-back values.
            decode(snapshot, false);
            snapshot = null;
        }
    }

    // ---- the file ----

    private byte[] readBody() {
        byte[] all;
        try {
            all = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Cannot read " + file + ": " + e.getMessage(), e);
        }
        if (all.length < HEADER_SIZE || !Arrays.equals(Arrays.copyOf(all, MAGIC.length), MAGIC)) {
            throw new RealmFileException(RealmFileException.Kind.FORMAT_UPGRADE_REQUIRED, "Not a Realm file: " + file);
        }
        ByteBuffer header = ByteBuffer.wrap(all, MAGIC.length, HEADER_SIZE - MAGIC.length);
        boolean encrypted = header.get() != 0;
        int length = header.getInt();
        byte[] salt = new byte[16], check = new byte[32], iv = new byte[16], mac = new byte[32];
        header.get(salt).get(check).get(iv).get(mac);
        if (length < 0 || HEADER_SIZE + length > all.length) {
            throw new RealmFileException(RealmFileException.Kind.FORMAT_UPGRADE_REQUIRED, "Realm file is truncated: " + file);
        }
        byte[] body = Arrays.copyOfRange(all, HEADER_SIZE, HEADER_SIZE + length);
        byte[] key = configuration.keyOrNull();
        if (!encrypted) {
            if (key != null) {
                throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR,
                        "Realm file decryption failed: " + file + " is not encrypted");
            }
            return body;
        }
        if (key == null) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR,
                    "Realm file is encrypted, but no encryption key was given: " + file);
        }
        try {
            if (!MessageDigest.isEqual(check, hmac(key, salt))) {
                throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR,
                        "Realm file decryption failed (wrong encryption key): " + file);
            }
            if (!MessageDigest.isEqual(mac, hmac(key, iv, body))) {
                throw new RealmFileException(RealmFileException.Kind.FORMAT_UPGRADE_REQUIRED,
                        "Realm file is damaged: " + file);
            }
            return aes(Cipher.DECRYPT_MODE, key, iv, body);
        } catch (GeneralSecurityException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Realm file decryption failed: " + file, e);
        }
    }

    private synchronized void save() {
        byte[] body = encode();
        byte[] key = configuration.keyOrNull();
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
        header.put(MAGIC).put((byte) (key != null ? 1 : 0));
        try {
            if (key != null) {
                SecureRandom random = new SecureRandom();
                byte[] salt = new byte[16], iv = new byte[16];
                random.nextBytes(salt);
                random.nextBytes(iv);
                body = aes(Cipher.ENCRYPT_MODE, key, iv, body);
                header.putInt(body.length).put(salt).put(hmac(key, salt)).put(iv).put(hmac(key, iv, body));
            } else {
                header.putInt(body.length);
            }
        } catch (GeneralSecurityException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Realm file encryption failed: " + file, e);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try {
            byte[] out = Arrays.copyOf(header.array(), HEADER_SIZE + body.length);
            System.arraycopy(body, 0, out, HEADER_SIZE, body.length);
            Files.write(tmp.toPath(), out);
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Cannot write " + file + ": " + e.getMessage(), e);
        }
    }

    private static byte[] hmac(byte[] key, byte[]... parts) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    // ---- the body ----

    private synchronized byte[] encode() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(tables.size() + unknownTables.size());
            for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
                out.writeUTF(table.getKey().getName());
                byte[] section = encodeTable(table.getKey(), table.getValue());
                out.writeInt(section.length);
                out.write(section);
            }
            for (Map.Entry<String, byte[]> table : unknownTables.entrySet()) {
                out.writeUTF(table.getKey());
                out.writeInt(table.getValue().length);
                out.write(table.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException | IllegalAccessException e) {
            throw new RealmFileException(RealmFileException.Kind.ACCESS_ERROR, "Cannot encode " + file, e);
        }
    }

    private static byte[] encodeTable(Class<?> type, List<Object> rows) throws IOException, IllegalAccessException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<Field> fields = fields(type);
        out.writeInt(fields.size());
        for (Field f : fields) out.writeUTF(f.getName());
        out.writeInt(rows.size());
        for (Object row : rows) {
            for (Field f : fields) writeValue(out, f.get(row));
        }
        out.flush();
        return bytes.toByteArray();
    }

    private synchronized void decode(byte[] body, boolean checkFields) {
        Map<Class<?>, List<Object>> newTables = new LinkedHashMap<>();
        Map<String, byte[]> newUnknown = new LinkedHashMap<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            int count = in.readInt();
            for (int t = 0; t < count; t++) {
                String className = in.readUTF();
                byte[] section = new byte[in.readInt()];
                in.readFully(section);
                Class<?> type;
                try {
                    type = Class.forName(className, false, RealmStore.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    newUnknown.put(className, section);
                    continue;
                }
                newTables.put(type, decodeTable(type, section, checkFields));
            }
        } catch (IOException | IllegalAccessException e) {
            throw new RealmFileException(RealmFileException.Kind.FORMAT_UPGRADE_REQUIRED, "Realm file is damaged: " + file, e);
        }
        tables.clear();
        tables.putAll(newTables);
        unknownTables.clear();
        unknownTables.putAll(newUnknown);
    }

    private List<Object> decodeTable(Class<?> type, byte[] section, boolean checkFields) throws IOException, IllegalAccessException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(section));
        int fieldCount = in.readInt();
        List<Field> known = fields(type);
        Field[] columns = new Field[fieldCount];
        Set<String> stored = new LinkedHashSet<>();
        for (int i = 0; i < fieldCount; i++) {
            String name = in.readUTF();
            stored.add(name);
            for (Field f : known) {
                if (f.getName().equals(name)) columns[i] = f;
            }
        }
        // Migration is detected only here, from the set of stored field names of each class in the
        // file, and below, from a stored non-null value that cannot be set on its field. So a
        // class added to the model, or a field whose type changed but whose stored values are all
        // null, opens without RealmMigrationNeededException, where Realm asks for a migration on
        // any schema change.
        if (checkFields) {
            Set<String> current = new LinkedHashSet<>();
            for (Field f : known) current.add(f.getName());
            if (!current.equals(stored)) {
                throw new RealmMigrationNeededException(file.getPath(), "Migration is required due to the following errors:"
                        + "\n- Class '" + internalName(type) + "' stores fields " + stored + " but declares " + current + ".");
            }
        }
        int rowCount = in.readInt();
        List<Object> rows = new ArrayList<>(rowCount);
        for (int r = 0; r < rowCount; r++) {
            Object row = newInstance(type);
            for (Field column : columns) {
                Object value = readValue(in);
                if (column == null) continue;
                try {
                    setValue(column, row, value);
                } catch (IllegalArgumentException e) {
                    throw new RealmMigrationNeededException(file.getPath(), "Migration is required: field '"
                            + column.getName() + "' of class '" + internalName(type) + "' changed its type.");
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Only null and these scalar types can be stored. A field holding a linked model object, a
     * list or any other type makes the commit throw RealmException, whereas Realm stores links and
     * lists.
     */
    private static void writeValue(DataOutputStream out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof Integer) {
            out.writeByte(1);
            out.writeInt((Integer) v);
        } else if (v instanceof Long) {
            out.writeByte(2);
            out.writeLong((Long) v);
        } else if (v instanceof Boolean) {
            out.writeByte(3);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof String) {
            byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
            out.writeByte(4);
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof Double) {
            out.writeByte(5);
            out.writeDouble((Double) v);
        } else if (v instanceof Float) {
            out.writeByte(6);
            out.writeFloat((Float) v);
        } else if (v instanceof Short) {
            out.writeByte(7);
            out.writeShort((Short) v);
        } else if (v instanceof Byte) {
            out.writeByte(8);
            out.writeByte((Byte) v);
        } else if (v instanceof Date) {
            out.writeByte(9);
            out.writeLong(((Date) v).getTime());
        } else if (v instanceof byte[]) {
            out.writeByte(10);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else {
            throw new RealmException("Field type not supported by the store: " + v.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case 0: return null;
            case 1: return in.readInt();
            case 2: return in.readLong();
            case 3: return in.readBoolean();
            case 4: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new String(b, StandardCharsets.UTF_8);
            }
            case 5: return in.readDouble();
            case 6: return in.readFloat();
            case 7: return in.readShort();
            case 8: return in.readByte();
            case 9: return new Date(in.readLong());
            case 10: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            default: throw new IOException("Unknown value tag " + tag);
        }
    }

    /** Sets a field, widening or narrowing numbers to the field's type; null leaves a primitive as it is. */
    private static void setValue(Field f, Object row, Object value) throws IllegalAccessException {
        Class<?> t = f.getType();
        if (value == null) {
            if (!t.isPrimitive()) f.set(row, null);
            return;
        }
        if (value instanceof Number && t != value.getClass()) {
            Number n = (Number) value;
            if (t == int.class || t == Integer.class) value = n.intValue();
            else if (t == long.class || t == Long.class) value = n.longValue();
            else if (t == double.class || t == Double.class) value = n.doubleValue();
            else if (t == float.class || t == Float.class) value = n.floatValue();
            else if (t == short.class || t == Short.class) value = n.shortValue();
            else if (t == byte.class || t == Byte.class) value = n.byteValue();
        }
        f.set(row, value);
    }
}
