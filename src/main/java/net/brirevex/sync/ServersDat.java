/*
 * Adds one server entry to a servers.dat file's contents without disturbing the rest. merge parses
 * the bytes with read into nested maps, lists and Typed wrappers. It then checks the servers list
 * for the address, prepends a new compound and serializes the whole tree back with write. read and
 * write mirror each other: compound and payload decode each tag by its id, and writeCompound and
 * writePayload recover the id with typeOf, so parsed tags keep their ids when rewritten.
 */
package net.brirevex.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One-shot merger for {@code servers.dat} (uncompressed NBT: a compound
 * with a list of compounds under "servers", each holding "ip" and
 * "name"). Only adds the row when its address is not already present —
 * it never edits or removes anything the player added themselves.
 */
final class ServersDat {
    private ServersDat() {}

    /** Returns the updated file, or null if the address is already listed. */
    static byte[] merge(byte[] existing, String name, String ip) throws IOException {
        // Null or empty input is treated as a fresh file with an empty root compound, so the
        // result then holds only the new servers list.
        Map<String, Object> root = existing == null || existing.length == 0
            ? new LinkedHashMap<>() : read(existing);

        // A missing "servers" key, or one holding something other than a list, is replaced by an
        // empty list of compounds (element id 10).
        NbtList servers = root.get("servers") instanceof NbtList l
            ? l : new NbtList(10, new ArrayList<>());
        // Matching ignores case, and each stored ip is lowercased and trimmed before comparing. So
        // a stored "MC.Host.net " matches an ip of "mc.host.net", and merge returns null. An entry
        // with no "ip" key compares as the string "null".
        String want = ip.toLowerCase(Locale.ROOT);
        for (Object entry : servers.items)
            if (entry instanceof Map<?, ?> m
                    && want.equals(String.valueOf(m.get("ip"))
                        .toLowerCase(Locale.ROOT).trim()))
                return null;

        Map<String, Object> row = new LinkedHashMap<>();
        row.put("ip", ip);
        row.put("name", name);
        // The items are copied into a new list and the record is rebuilt, so the parsed list is
        // not changed in place. Because root is a LinkedHashMap, an existing "servers" key keeps
        // its position and a new one goes last.
        List<Object> items = new ArrayList<>(servers.items);
        items.add(0, row);                       // put the new server at the top
        root.put("servers", new NbtList(10, items));
        return write(root);
    }

    /** Just enough NBT to round-trip servers.dat structurally. */
    record NbtList(int type, List<Object> items) {}
    /**
     * Wraps every tag other than string, list and compound so its numeric id survives the round
     * trip; for example a short is held as Typed(2, Short) and written back with writeShort.
     */
    record Typed(int type, Object value) {}

    /**
     * Expects a named root compound: the id byte must be 10, and the root name read by readUTF is
     * discarded, since write always emits an empty name.
     */
    static Map<String, Object> read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        if (in.readByte() != 10) throw new IOException("servers.dat root is not a compound");
        in.readUTF();
        return compound(in);
    }

    /**
     * Reads named tags until the end tag (id 0), keeping insertion order so the file is rewritten
     * with its keys in the same order.
     */
    private static Map<String, Object> compound(DataInputStream in) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        int type;
        while ((type = in.readByte()) != 0) {
            map.put(in.readUTF(), payload(in, type));
        }
        return map;
    }

    /**
     * Decodes one payload for the given id. List elements are unnamed, so case 9 calls back in
     * with the element id for each of the n items, and nested compounds recurse through compound.
     */
    private static Object payload(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case 1 -> new Typed(1, in.readByte());
            case 2 -> new Typed(2, in.readShort());
            case 3 -> new Typed(3, in.readInt());
            case 4 -> new Typed(4, in.readLong());
            case 5 -> new Typed(5, in.readFloat());
            case 6 -> new Typed(6, in.readDouble());
            case 7 -> { byte[] d = new byte[in.readInt()]; in.readFully(d); yield new Typed(7, d); }
            case 8 -> in.readUTF();
            case 9 -> {
                int elem = in.readByte();
                int n = in.readInt();
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < n; i++) items.add(payload(in, elem));
                yield new NbtList(elem, items);
            }
            case 10 -> compound(in);
            case 11 -> { int n = in.readInt(); int[] d = new int[n];
                for (int i = 0; i < n; i++) d[i] = in.readInt(); yield new Typed(11, d); }
            case 12 -> { int n = in.readInt(); long[] d = new long[n];
                for (int i = 0; i < n; i++) d[i] = in.readLong(); yield new Typed(12, d); }
            default -> throw new IOException("bad NBT tag " + type);
        };
    }

    /**
     * Mirrors read: a root compound id, an empty name, then the tree.
     */
    static byte[] write(Map<String, Object> root) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        out.writeByte(10);
        out.writeUTF("");
        writeCompound(out, root);
        out.flush();
        return baos.toByteArray();
    }

    /**
     * Maps a value back to its tag id; only Typed, String, NbtList and Map are accepted, which are
     * the kinds of value read produces.
     */
    private static int typeOf(Object value) {
        if (value instanceof Typed t) return t.type;
        if (value instanceof String) return 8;
        if (value instanceof NbtList) return 9;
        if (value instanceof Map<?, ?>) return 10;
        throw new IllegalArgumentException("unsupported NBT value " + value);
    }

    /**
     * Each entry is written as id, name, payload, and the compound ends with a zero byte, the same
     * layout compound reads.
     */
    private static void writeCompound(DataOutputStream out, Map<String, Object> map) throws IOException {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.writeByte(typeOf(e.getValue()));
            out.writeUTF(e.getKey());
            writePayload(out, e.getValue());
        }
        out.writeByte(0);
    }

    @SuppressWarnings("unchecked")
    private static void writePayload(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String s) { out.writeUTF(s); return; }
        if (value instanceof Map<?, ?> m) { writeCompound(out, (Map<String, Object>) m); return; }
        if (value instanceof NbtList l) {
            // An empty list is written with element id 0 whatever its recorded type, so reading it
            // back gives NbtList(0, []).
            out.writeByte(l.items.isEmpty() ? 0 : l.type);
            out.writeInt(l.items.size());
            for (Object item : l.items) writePayload(out, item);
            return;
        }
        // Values other than String, Map or NbtList are taken to be Typed, and the cast in each
        // case matches the boxed type payload created for that id, e.g. id 3 holds an Integer.
        Typed t = (Typed) value;
        switch (t.type) {
            case 1 -> out.writeByte((Byte) t.value);
            case 2 -> out.writeShort((Short) t.value);
            case 3 -> out.writeInt((Integer) t.value);
            case 4 -> out.writeLong((Long) t.value);
            case 5 -> out.writeFloat((Float) t.value);
            case 6 -> out.writeDouble((Double) t.value);
            case 7 -> { byte[] d = (byte[]) t.value; out.writeInt(d.length); out.write(d); }
            case 11 -> { int[] d = (int[]) t.value; out.writeInt(d.length);
                for (int x : d) out.writeInt(x); }
            case 12 -> { long[] d = (long[]) t.value; out.writeInt(d.length);
                for (long x : d) out.writeLong(x); }
            default -> throw new IOException("bad NBT type " + t.type);
        }
    }
}
