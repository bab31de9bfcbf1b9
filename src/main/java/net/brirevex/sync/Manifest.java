package net.brirevex.sync;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** The pack manifest: which files the game folder must hold, where to get them and their hashes. */
final class Manifest {
    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");

    String name;
    String version;
    long serial;
    long minMemoryMb;
    String serverName;
    String serverAddress;
    final List<Entry> files = new ArrayList<>();
    final Map<String, Archive> archives = new LinkedHashMap<>();

    /** One file of the pack: kind is mod, early, file or servers. */
    static final class Entry {
        String path;
        String kind;
        String sha1;
        long size;
        List<String> urls;
        List<String> modIds;
        boolean optional;
        String policy;
        String data;
        String archive;
        String entry;

        String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The file's name inside its pack archive. */
        String archiveEntry() {
            return entry != null ? entry : path;
        }
    }

    /** A zip of config files, downloaded once for all the entries that name it. */
    static final class Archive {
        String id;
        List<String> urls;
        String sha1;
        long size;
    }

    /** Throws on anything the sync cannot use, so the caller falls back to another manifest. */
    static Manifest parse(byte[] json) {
        if (!(Json.parse(new String(json, StandardCharsets.UTF_8)) instanceof Map<?, ?> parsed)) {
            throw new IllegalArgumentException("not a JSON object");
        }
        Map<String, Object> root = Json.obj(parsed);
        Manifest m = new Manifest();
        m.name = Json.str(root.get("name"), null);
        m.version = Json.str(root.get("version"), null);
        m.serial = Json.num(root.get("serial"), 0);
        m.minMemoryMb = Json.num(root.get("minMemoryMb"), 0);
        m.serverName = Json.str(root.get("serverName"), "");
        m.serverAddress = Json.str(root.get("serverAddress"), "");
        for (Map.Entry<String, Object> a : Json.obj(root.get("archives")).entrySet()) {
            Map<String, Object> o = Json.obj(a.getValue());
            Archive archive = new Archive();
            archive.id = a.getKey();
            archive.urls = Json.strings(o.get("urls"));
            String sha1 = Json.str(o.get("sha1"), null);
            archive.sha1 = sha1 == null ? null : sha1.toLowerCase(Locale.ROOT);
            archive.size = Json.num(o.get("size"), -1);
            m.archives.put(archive.id, archive);
        }
        Object files = root.get("files");
        for (Object item : files instanceof List<?> list ? list : List.of()) {
            Map<String, Object> o = Json.obj(item);
            Entry e = new Entry();
            e.path = Json.str(o.get("path"), "");
            e.kind = Json.str(o.get("kind"), null);
            e.sha1 = Json.str(o.get("sha1"), "");
            e.size = Json.num(o.get("size"), -1);
            e.urls = Json.strings(o.get("urls"));
            e.modIds = Json.strings(o.get("modIds"));
            e.optional = Boolean.TRUE.equals(o.get("optional"));
            e.policy = Json.str(o.get("policy"), "strict");
            e.data = Json.str(o.get("data"), null);
            e.archive = Json.str(o.get("archive"), null);
            e.entry = Json.str(o.get("entry"), null);
            if (!safePath(e.path)) {
                throw new IllegalArgumentException("unsafe path '" + e.path + "'");
            }
            if (e.kind == null) {
                throw new IllegalArgumentException(e.path + ": no kind");
            }
            if (!SHA1.matcher(e.sha1).matches()) {
                throw new IllegalArgumentException(e.path + ": bad sha1 '" + e.sha1 + "'");
            }
            e.sha1 = e.sha1.toLowerCase(Locale.ROOT);
            if (e.archive != null && !m.archives.containsKey(e.archive)) {
                throw new IllegalArgumentException(e.path + ": unknown archive " + e.archive);
            }
            m.files.add(e);
        }
        return m;
    }

    /**
     * True only for a relative path with '/' separators and no empty, "." or ".." segment, so no
     * manifest or state.json can reach outside the game folder.
     */
    static boolean safePath(String path) {
        if (path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(":")) {
            return false;
        }
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
