/*
 * Builds a throwaway game folder and a local HTTP server for sync tests. The constructor starts
 * the server on a free port, seeds the manifest map and writes a config pointing at the served
 * manifest. add() writes each file's bytes under web/cdn and appends its entry to files, where
 * tests can still change it afterwards. sync() republishes the manifest to web/sync/manifest.json
 * before each run, so changes made between runs are seen; close() stops the server.
 */
package net.brirevex.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import stubs.SyncServer;

/** A game folder, and the stand-in sync server on 127.0.0.1 that serves and signs its pack. */
final class Pack implements AutoCloseable {
    static {
        // Set in the static initializer so both properties are in place before any constructor or
        // sync call runs; the server here speaks plain http.
        System.setProperty("milestonesync.allowHttp", "true");
        System.setProperty("milestonesync.noexit", "true");
    }

    final Path game;
    final Path web;
    final HttpServer server;
    /**
     * This is the same list stored under "files" in manifest, so entries added or edited later
     * appear in the next publish.
     */
    final List<Map<String, Object>> files = new ArrayList<>();
    final Map<String, Object> manifest = new LinkedHashMap<>();

    Pack(Path tmp) throws IOException {
        game = tmp.resolve("game");
        web = tmp.resolve("web");
        // Port 0 lets the OS pick a free port; url reads the real port back from the server.
        server = SyncServer.start(web, 0);
        manifest.put("name", "BrireVex");
        manifest.put("version", "1");
        manifest.put("serial", 1L);
        manifest.put("files", files);
        // Writes the config with no extra lines; calling config again replaces the whole file.
        config("");
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    /** Points the game at the stand-in, with extra settings lines. */
    void config(String extra) throws IOException {
        write(game.resolve("config/milestonesync.properties"), "manifestUrl=" + url("sync/manifest.json") + "\n" + extra);
    }

    /** Serves data at cdn/name and returns its URL. */
    String serve(String name, byte[] data) throws IOException {
        write(web.resolve("cdn").resolve(name), data);
        return url("cdn/" + name);
    }

    /** Adds a manifest entry for data, served from the stand-in unless more sets other keys. */
    Map<String, Object> add(String path, String kind, byte[] data, Object... more) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("path", path);
        entry.put("kind", kind);
        entry.put("sha1", Http.sha1(data));
        entry.put("size", (long) data.length);
        // Slashes become underscores, so mods/a.jar is served flat as cdn/mods_a.jar; sha1 and
        // size come from the same bytes.
        entry.put("urls", List.of(serve(path.replace('/', '_'), data)));
        // more must hold key, value pairs, e.g. "policy", "once"; later keys overwrite earlier
        // ones, urls included.
        for (int i = 0; i < more.length; i += 2) {
            entry.put((String) more[i], more[i + 1]);
        }
        files.add(entry);
        return entry;
    }

    void publish() throws IOException {
        write(web.resolve("sync/manifest.json"), Json.write(manifest));
    }

    /** Publishes the manifest and runs the sync as the locator does. */
    List<Path> sync() throws IOException {
        publish();
        return SyncMain.run(game);
    }

    Path managed(String name) {
        return game.resolve("milestonesync/mods").resolve(name);
    }

    String log() throws IOException {
        return Files.readString(game.resolve("milestonesync/sync.log"));
    }

    Map<String, Object> state() throws IOException {
        return Json.obj(Json.parse(Files.readString(game.resolve("milestonesync/state.json"))));
    }

    /** A mod jar whose META-INF/mods.toml declares modId; build makes its bytes differ. */
    static byte[] jar(String modId, String build) throws IOException {
        // A different build string changes the toml text, and so the zip bytes and their sha1.
        return zip("META-INF/mods.toml", "[[mods]]\nmodId=\"" + modId + "\"\nversion=\"" + build + "\"\n");
    }

    static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static void write(Path file, Object content) throws IOException {
        // Creates missing parent folders so nested paths like config/milestonesync.properties can
        // be written.
        Files.createDirectories(file.getParent());
        // Byte arrays are written unchanged; anything else is written as its toString in UTF-8,
        // replacing any existing file.
        Files.write(file, content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Zero means the server stops without waiting for exchanges still in progress.
        server.stop(0);
    }
}
