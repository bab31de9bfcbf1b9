package net.brirevex.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import stubs.SyncServer;

/** The rules the jobs rest on. */
class RulesTest {
    @TempDir
    Path tmp;

    @Test
    void serversDatAddsANewAddressOnTopAndKeepsEveryTag() throws IOException {
        Map<?, ?> only = (Map<?, ?>) ((ServersDat.NbtList) ServersDat.read(
                ServersDat.merge(null, "BrireVex", "play.example.net")).get("servers")).items().get(0);
        assertEquals(Map.of("ip", "play.example.net", "name", "BrireVex"), only);

        Map<String, Object> listed = new LinkedHashMap<>();
        listed.put("ip", " Play.Example.NET ");
        listed.put("hidden", new ServersDat.Typed(1, (byte) 1));
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("servers", new ServersDat.NbtList(10, List.of(listed)));
        root.put("short", new ServersDat.Typed(2, (short) -2));
        root.put("int", new ServersDat.Typed(3, 3));
        root.put("long", new ServersDat.Typed(4, 4L));
        root.put("float", new ServersDat.Typed(5, 5.5f));
        root.put("double", new ServersDat.Typed(6, 6.25));
        root.put("bytes", new ServersDat.Typed(7, new byte[] {7, -7}));
        root.put("ints", new ServersDat.Typed(11, new int[] {11}));
        root.put("longs", new ServersDat.Typed(12, new long[] {12L}));
        root.put("nested", new ServersDat.NbtList(9, List.of(new ServersDat.NbtList(8, List.of("s")))));
        byte[] file = ServersDat.write(root);
        assertArrayEquals(file, ServersDat.write(ServersDat.read(file)));
        assertNull(ServersDat.merge(file, "BrireVex", "play.example.net"));

        Map<String, Object> merged = ServersDat.read(ServersDat.merge(file, "New", "new.example"));
        List<Object> servers = ((ServersDat.NbtList) merged.remove("servers")).items();
        assertEquals(List.of("new.example", " Play.Example.NET "), servers.stream().map(s -> ((Map<?, ?>) s).get("ip")).toList());
        root.remove("servers");
        assertArrayEquals(ServersDat.write(root), ServersDat.write(merged));
    }

    @Test
    void manifestRefusesUnsafePathsBadHashesAndUnknownArchives() {
        for (String ok : List.of("mods/a.jar", "config/x/y.toml", "options.txt")) {
            assertTrue(Manifest.safePath(ok), ok);
        }
        for (String bad : List.of("", "/etc/x", "../x.jar", "mods/../../x", "mods//a.jar", "./a", "mods/",
                "a\\b", "C:/x")) {
            assertFalse(Manifest.safePath(bad), bad);
        }
        String sha1 = "A".repeat(40);
        assertEquals("a".repeat(40), Manifest.parse(entry("mods/a.jar", sha1, "")).files.get(0).sha1);
        for (byte[] refused : List.of(entry("../x.jar", sha1, ""), entry("mods/a.jar", "abc", ""),
                entry("mods/a.jar", sha1, ",\"archive\":\"none\""), "[]".getBytes(StandardCharsets.UTF_8))) {
            assertThrows(IllegalArgumentException.class, () -> Manifest.parse(refused));
        }
    }

    private static byte[] entry(String path, String sha1, String more) {
        return ("{\"serial\":1,\"files\":[{\"path\":\"" + path + "\",\"kind\":\"mod\",\"sha1\":\"" + sha1 + "\"" + more
                + "}]}").getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void jsonReadsBackWhatItWritesAndRefusesMalformedText() {
        Object value = Json.parse(" {\"a\": [1, -2.5e1, true, false, null, \"q\\\"\\\\\\/\\b\\f\\n\\r\\t\\u00e9\"], \"b\": {}} ");
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("a", Arrays.asList(1L, -25.0, true, false, null, "q\"\\/\b\f\n\r\té"));
        expected.put("b", Map.of());
        assertEquals(expected, value);
        assertEquals(value, Json.parse(Json.write(value)));
        assertEquals("\u0001x", Json.parse(Json.write("\u0001x")));
        for (String bad : List.of("", "{", "[1,]", "{\"a\" 1}", "\"abc", "tru", "1 2", "{\"a\":1}x", "\"\\x\"", "1.",
                "{1:2}")) {
            assertThrows(IllegalArgumentException.class, () -> Json.parse(bad), bad);
        }
    }

    @Test
    void downloadTakesTheNextUrlAndLeavesNothingWhenAllAreWrong() throws IOException {
        byte[] good = "good jar".getBytes(StandardCharsets.UTF_8);
        Files.createDirectories(tmp.resolve("web"));
        Files.write(tmp.resolve("web/good.jar"), good);
        HttpServer server = SyncServer.start(tmp.resolve("web"), 0);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/good.jar";
            Http http = new Http();
            AtomicLong done = new AtomicLong();
            Path target = tmp.resolve("game/mods/a.jar");
            http.download(List.of("http://127.0.0.1:1/refused.jar", url), target, Http.sha1(good), good.length, done);
            assertArrayEquals(good, Files.readAllBytes(target));
            assertEquals(good.length, done.get());

            done.set(0);
            IOException e = assertThrows(IOException.class,
                    () -> http.download(List.of(url), target, "0".repeat(40), good.length, done));
            assertTrue(e.getMessage().contains("expected " + "0".repeat(40)), e.getMessage());
            assertEquals(0, done.get());
            assertArrayEquals(good, Files.readAllBytes(target));
            assertFalse(Files.exists(tmp.resolve("game/mods/a.jar.part")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void configPoliciesKeepLocalEditsAsTheyPromise() throws IOException {
        try (Pack pack = new Pack(tmp)) {
            byte[] v1 = "pack v1".getBytes(StandardCharsets.UTF_8);
            List<Map<String, Object>> entries = new ArrayList<>();
            for (String policy : List.of("once", "update", "strict")) {
                entries.add(pack.add(policy + ".txt", "file", v1, "policy", policy,
                        "data", Base64.getEncoder().encodeToString(v1)));
            }
            pack.sync();
            // Each round the player edits all three; strict rewrites an edited file twice, then gives up.
            for (String strictAfter : List.of("pack v1", "pack v1", "my edit!!")) {
                for (String policy : List.of("once", "update", "strict")) {
                    Pack.write(pack.game.resolve(policy + ".txt"), "my edit!!");
                }
                pack.sync();
                assertEquals("my edit!!", read(pack, "once.txt"));
                assertEquals("my edit!!", read(pack, "update.txt"));
                assertEquals(strictAfter, read(pack, "strict.txt"));
            }
            // A new pack version replaces an edited "update" file, never a "once" file.
            byte[] v2 = "pack v2".getBytes(StandardCharsets.UTF_8);
            for (Map<String, Object> e : entries) {
                e.put("sha1", Http.sha1(v2));
                e.put("data", Base64.getEncoder().encodeToString(v2));
            }
            pack.sync();
            assertEquals("my edit!!", read(pack, "once.txt"));
            assertEquals("pack v2", read(pack, "update.txt"));
        }
    }

    private static String read(Pack pack, String path) throws IOException {
        return Files.readString(pack.game.resolve(path));
    }

    @Test
    void modIdsComeOnlyFromModsTables() throws IOException {
        Path jar = tmp.resolve("x.jar");
        Files.write(jar, Pack.zip("META-INF/mods.toml", "[[mods]]\nmodId=\"alpha\"\n[[dependencies.alpha]]\n"
                + "    modId=\"forge\"\n  [[ mods ]]\n  modId = \"beta\"\n"));
        assertEquals(List.of("alpha", "beta"), Syncer.modIds(jar));
    }
}
