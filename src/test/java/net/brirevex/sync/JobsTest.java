/*
 * Drives whole sync runs against a throwaway pack. Each test builds a Pack in a temp folder, adds
 * manifest entries and served files, then syncs through the mod locator, SyncMain.run or
 * pack.sync. It then checks the jars returned for loading, the game folder, sync.log and
 * state.json. FMLLoader's dist, FMLPaths.GAMEDIR, System.out, the milestonesync.server property
 * and Syncer.lastRestartRequired are process-wide. Tests that change the dist, System.out or the
 * property restore them in finally blocks, and lastRestartRequired is read right after the sync
 * that set it.
 */
package net.brirevex.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;

/** One test a job, through the locator or SyncMain.run; JarIT covers the jar's main. */
class JobsTest {
    /**
     * JUnit gives each test a fresh empty folder, so no pack files carry over between tests.
     */
    @TempDir
    Path tmp;

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counts occurrences of part. Pattern.quote makes it match literally, and the -1 limit keeps
     * trailing empty pieces, so "xAyA" split on "A" gives 3 pieces and a count of 2.
     */
    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    /**
     * The locator must be found through ServiceLoader, and a second scanCandidates must return the
     * same list without a second sync, shown by a single "starting in" log line.
     */
    @Test
    void locatorIsRegisteredAndSyncsOnce() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            pack.publish();
            FMLPaths.GAMEDIR.set(pack.game);
            IModLocator locator = ServiceLoader.load(IModLocator.class).findFirst().orElseThrow();
            assertEquals("milestonesync", locator.name());
            AbstractJarFileModLocator jars = (AbstractJarFileModLocator) locator;
            List<Path> first = jars.scanCandidates().toList();
            assertEquals(List.of(pack.managed("a.jar")), first);
            assertEquals(first, jars.scanCandidates().toList());
            assertEquals(1, count(pack.log(), "starting in"));
        }
    }

    @Test
    void settingsAreWrittenThenRead() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            Path cfg = pack.game.resolve("config/milestonesync.properties");
            // With the settings file gone, the next run has to write the defaults.
            Files.delete(cfg);
            // A dedicated-server run writes the defaults without reaching the real server.
            FMLLoader.setDist(Dist.DEDICATED_SERVER);
            try {
                // The run happens as a dedicated server; finally restores CLIENT so later tests
                // see the usual dist even if run throws.
                SyncMain.run(pack.game);
            } finally {
                FMLLoader.setDist(Dist.CLIENT);
            }
            String defaults = Files.readString(cfg);
            assertTrue(defaults.contains("enabled=true") && defaults.contains("threads=6")
                    && defaults.contains("manifestUrl=https://"), defaults);

            // Once a.jar is synced, enabled=false must keep the load list at a.jar alone, and
            // b.jar is never downloaded.
            pack.config("");
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            assertEquals(List.of(pack.managed("a.jar")), pack.sync());
            pack.add("mods/b.jar", "mod", Pack.jar("b", "1"));
            pack.config("enabled=false");
            assertEquals(List.of(pack.managed("a.jar")), pack.sync());
            assertFalse(Files.exists(pack.managed("b.jar")));
        }
    }

    /**
     * Covers the cached manifest. A repeated serial is logged as unchanged. A lower serial and a
     * bad signature are both passed over for the cached serial 5. With the server stopped, the
     * cache still gives the same load list.
     */
    @Test
    void manifestIsVerifiedCachedAndFallsBack() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            pack.manifest.put("serial", 5L);
            List<Path> load = pack.sync();
            // The cached copy must be byte-identical to the served manifest.
            assertArrayEquals(Files.readAllBytes(pack.web.resolve("sync/manifest.json")),
                    Files.readAllBytes(pack.game.resolve("milestonesync/manifest.json")));
            pack.sync();
            assertTrue(pack.log().contains("server manifest unchanged (serial 5)"));

            // A validly signed lower serial loses to the cache.
            pack.manifest.put("serial", 4L);
            pack.add("mods/b.jar", "mod", Pack.jar("b", "1"));
            assertEquals(load, pack.sync());

            pack.manifest.put("serial", 6L);
            // Replacing the signature file with junk makes the serial-6 manifest fail
            // verification.
            Pack.write(pack.web.resolve("sync/manifest.json.sig"), "AAAA");
            assertEquals(load, pack.sync());
            assertTrue(pack.log().contains("bad signature, so it was ignored"));

            pack.server.stop(0);
            // With no server, SyncMain.run is called directly and must fall back to the cached
            // serial 5.
            assertEquals(load, SyncMain.run(pack.game));
            assertTrue(pack.log().contains("server not reachable; using serial 5"));
        }
    }

    @Test
    void packModsAreDownloadedCheckedAndPruned() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            byte[] a = Pack.jar("a", "1");
            // a.jar's first URL points at a file that is not served, so the second URL must be
            // used. bad.jar's served body is one byte and fails its hash. have.jar already sits in
            // mods, so no managed copy is made. old.jar and the leftover c.jar.part are pruned.
            Map<String, Object> entryA = pack.add("mods/a.jar", "mod", a, "urls", List.of(pack.url("cdn/none.jar"), pack.serve("a.jar", a)));
            pack.add("mods/bad.jar", "mod", Pack.jar("bad", "1"), "urls", List.of(pack.serve("bad.jar", bytes("x"))));
            byte[] have = Pack.jar("have", "1");
            pack.add("mods/have.jar", "mod", have);
            Pack.write(pack.game.resolve("mods/have.jar"), have);
            pack.add("mods/c.jar", "mod", Pack.jar("c", "1"));
            Pack.write(pack.managed("old.jar"), "stale");
            Pack.write(pack.managed("c.jar.part"), "leftover");

            assertEquals(List.of(pack.managed("a.jar"), pack.managed("c.jar")), pack.sync());
            assertArrayEquals(a, Files.readAllBytes(pack.managed("a.jar")));
            for (String gone : List.of("old.jar", "c.jar.part", "bad.jar", "have.jar")) {
                assertFalse(Files.exists(pack.managed(gone)), gone);
            }
            String log = pack.log();
            // A failed plain mod is logged and counted but leaves the restart flag unset.
            assertTrue(log.contains("FAILED mods/bad.jar: ") && log.contains("could not download 1 file(s)"), log);
            assertFalse(Syncer.lastRestartRequired);

            // An update whose download fails leaves the older build at the target; it is not loaded.
            entryA.put("sha1", Http.sha1(Pack.jar("a", "2")));
            // The serial bump puts the new hash into effect. a.jar's URL still serves build 1, so
            // the download fails and only c.jar is loaded.
            pack.manifest.put("serial", 2L);
            assertEquals(List.of(pack.managed("c.jar")), pack.sync());
        }
    }

    /**
     * An early jar is written into mods itself instead of being returned for loading. The older
     * core.jar is kept under a .milestonesync-disabled suffix, and a restart is flagged. Dropping
     * every file from the manifest then removes the jar and flags a restart again.
     */
    @Test
    void earlyModsGoIntoModsAndLeaveWhenDropped() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            byte[] core = Pack.jar("core", "2");
            pack.add("mods/core.jar", "early", core);
            Pack.write(pack.game.resolve("mods/core.jar"), Pack.jar("core", "1"));
            assertEquals(List.of(), pack.sync());
            assertArrayEquals(core, Files.readAllBytes(pack.game.resolve("mods/core.jar")));
            assertTrue(Files.exists(pack.game.resolve("mods/core.jar.milestonesync-disabled")));
            assertTrue(Syncer.lastRestartRequired);

            pack.files.clear();
            pack.sync();
            assertFalse(Files.exists(pack.game.resolve("mods/core.jar")));
            assertTrue(Syncer.lastRestartRequired);
        }
    }

    /**
     * The user's jar carries mod id foo, which the pack's foo-2.jar also declares. The user jar
     * must be renamed off, nothing is returned for loading, and a restart is flagged.
     */
    @Test
    void conflictingUserJarIsTurnedOff() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            Pack.write(pack.game.resolve("mods/user-foo.jar"), Pack.jar("foo", "old"));
            pack.add("mods/foo-2.jar", "mod", Pack.jar("foo", "2"), "modIds", List.of("foo"));
            assertEquals(List.of(), pack.sync());
            assertTrue(Files.exists(pack.game.resolve("mods/user-foo.jar.milestonesync-disabled")));
            assertTrue(Files.exists(pack.managed("foo-2.jar")));
            assertTrue(pack.log().contains("Turned off mods/user-foo.jar"));
            assertTrue(Syncer.lastRestartRequired);
        }
    }

    /**
     * The test expects exclude to match case-insensitively: "Shader" drops shaders-1.jar by its
     * file name and "OPTC" drops c.jar through its mod id optc. opt-a.jar is skipped because the
     * player already has opt-a.jar.disabled, which leaves only d.jar.
     */
    @Test
    void optionalModsAreSkippedWhenTurnedOffOrExcluded() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.config("exclude=Shader, OPTC");
            Pack.write(pack.game.resolve("mods/opt-a.jar.disabled"), "mine");
            pack.add("mods/opt-a.jar", "mod", Pack.jar("opta", "1"), "optional", true);
            pack.add("mods/shaders-1.jar", "mod", Pack.jar("shaders", "1"), "optional", true);
            pack.add("mods/c.jar", "mod", Pack.jar("optc", "1"), "optional", true, "modIds", List.of("optc"));
            pack.add("mods/d.jar", "mod", Pack.jar("optd", "1"), "optional", true);
            assertEquals(List.of(pack.managed("d.jar")), pack.sync());
        }
    }

    /**
     * Four of the five mods already sit in mods, which is logged as 4/5 matching and leads to
     * adoption. Only m5.jar is downloaded, the player's keep.toml survives, options.txt with
     * policy once is not created, and both file entries still land in state.json's applied map.
     */
    @Test
    void firstRunAdoptsAnExistingInstall() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            for (int i = 1; i <= 5; i++) {
                byte[] jar = Pack.jar("m" + i, "1");
                pack.add("mods/m" + i + ".jar", "mod", jar);
                if (i < 5) {
                    Pack.write(pack.game.resolve("mods/m" + i + ".jar"), jar);
                }
            }
            byte[] packed = bytes("pack's");
            String data = Base64.getEncoder().encodeToString(packed);
            pack.add("config/keep.toml", "file", packed, "policy", "update", "data", data);
            pack.add("options.txt", "file", packed, "policy", "once", "data", data);
            Pack.write(pack.game.resolve("config/keep.toml"), "player's own");

            assertEquals(List.of(pack.managed("m5.jar")), pack.sync());
            assertTrue(pack.log().contains("(4/5 mods match); adopting it"));
            assertEquals("player's own", Files.readString(pack.game.resolve("config/keep.toml")));
            assertFalse(Files.exists(pack.game.resolve("options.txt")));
            Map<String, Object> applied = Json.obj(pack.state().get("applied"));
            assertTrue(applied.containsKey("config/keep.toml") && applied.containsKey("options.txt"), applied.toString());
        }
    }

    /**
     * One config file comes from inline base64 data, one from the configs zip checked by SHA-1 and
     * size, and one from a plain download. keepCache=true keeps the zip in milestonesync/cache.
     */
    @Test
    void configFilesComeInlineFromArchivesOrDownloaded() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.config("keepCache=true");
            byte[] zip = Pack.zip("config/big.json", "{\"big\":1}");
            Map<String, Object> archive = new LinkedHashMap<>();
            archive.put("urls", List.of(pack.serve("configs.zip", zip)));
            archive.put("sha1", Http.sha1(zip));
            archive.put("size", (long) zip.length);
            pack.manifest.put("archives", Map.of("configs", archive));
            pack.add("config/inline.toml", "file", bytes("a=1"), "data", Base64.getEncoder().encodeToString(bytes("a=1")));
            pack.add("config/big.json", "file", bytes("{\"big\":1}"), "archive", "configs");
            pack.add("config/dl.txt", "file", bytes("downloaded"));

            pack.sync();
            assertEquals("a=1", Files.readString(pack.game.resolve("config/inline.toml")));
            assertEquals("{\"big\":1}", Files.readString(pack.game.resolve("config/big.json")));
            assertEquals("downloaded", Files.readString(pack.game.resolve("config/dl.txt")));
            assertTrue(Files.exists(pack.game.resolve("milestonesync/cache/configs.zip")));
        }
    }

    /**
     * Starts from a servers.dat holding one old entry. The pack's server must come first with the
     * old one after it, and a byte copy of the original must be kept beside the sync folder.
     */
    @Test
    void serverIsAddedToTheMultiplayerListOnce() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            Map<String, Object> old = new LinkedHashMap<>(Map.of("ip", "old.example", "name", "Old"));
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("servers", new ServersDat.NbtList(10, List.of(old)));
            byte[] original = ServersDat.write(root);
            Path dat = pack.game.resolve("servers.dat");
            Pack.write(dat, original);
            pack.manifest.put("serverName", "BrireVex");
            pack.manifest.put("serverAddress", "play.example.net");
            pack.add("servers.dat", "servers", bytes("servers v1"));

            pack.sync();
            List<Object> servers = ((ServersDat.NbtList) ServersDat.read(Files.readAllBytes(dat)).get("servers")).items();
            assertEquals(Map.of("ip", "play.example.net", "name", "BrireVex"), servers.get(0));
            assertEquals(old, servers.get(1));
            assertArrayEquals(original, Files.readAllBytes(pack.game.resolve("milestonesync/servers.dat.before-milestonesync")));

            // The player removed it again: the same entry is not applied twice.
            Pack.write(dat, original);
            pack.sync();
            assertArrayEquals(original, Files.readAllBytes(dat));
        }
    }

    @Test
    void tooLittleMemoryShowsANotice() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            // A minimum far above any machine's memory forces the low-memory notice into the log.
            pack.manifest.put("minMemoryMb", 100_000_000L);
            pack.sync();
            assertTrue(pack.log().contains("but this pack needs"));
        }
    }

    /**
     * A sync.log over 2,000,000 characters is started afresh, so it then opens with a timestamped
     * start line. Next, an unparsable threads value makes the sync throw; this is logged and
     * answered with the previous load list, without b.jar.
     */
    @Test
    void logRestartsWhenLargeAndAFailedSyncLoadsTheLastState() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            Pack.write(pack.game.resolve("milestonesync/sync.log"), "x".repeat(2_000_001));
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            List<Path> load = pack.sync();
            assertTrue(pack.log().matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d MilestoneSync 1\\.0\\.0 starting.*"));

            pack.config("threads=many");
            pack.add("mods/b.jar", "mod", Pack.jar("b", "1"));
            assertEquals(load, pack.sync());
            String log = pack.log();
            assertTrue(log.contains("sync failed: java.lang.NumberFormatException"), log);
            assertEquals(2, count(log, "starting in"));
        }
    }

    /**
     * As a dedicated server the locator must return and download nothing until the
     * milestonesync.server property is true; finally resets both the dist and the property.
     */
    @Test
    void dedicatedServerSyncsOnlyWhenAsked() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            pack.publish();
            FMLPaths.GAMEDIR.set(pack.game);
            FMLLoader.setDist(Dist.DEDICATED_SERVER);
            try {
                assertEquals(List.of(), new SyncLocator().scanCandidates().toList());
                assertFalse(Files.exists(pack.managed("a.jar")));
                System.setProperty("milestonesync.server", "true");
                assertEquals(List.of(pack.managed("a.jar")), new SyncLocator().scanCandidates().toList());
            } finally {
                FMLLoader.setDist(Dist.CLIENT);
                System.clearProperty("milestonesync.server");
            }
        }
    }

    /**
     * Captures System.out to read the loading-screen lines: progress must run from 0/1000 to
     * 1000/1000 with an overlay line giving the file count. System.out is put back in finally.
     */
    @Test
    void loadingScreenShowsProgressAndOverlay() throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.add("mods/a.jar", "mod", Pack.jar("a", "1"));
            PrintStream stdout = System.out;
            ByteArrayOutputStream screen = new ByteArrayOutputStream();
            System.setOut(new PrintStream(screen, true, StandardCharsets.UTF_8));
            try {
                pack.sync();
            } finally {
                System.setOut(stdout);
            }
            String shown = screen.toString(StandardCharsets.UTF_8);
            assertTrue(shown.startsWith("[BrireVex pack 0/1000] Checking for pack updates"), shown);
            assertTrue(shown.contains("[overlay] MilestoneSync: downloading 1 files"), shown);
            assertTrue(shown.endsWith("[BrireVex pack 1000/1000] BrireVex pack ready\n[BrireVex pack] done\n"), shown);
        }
    }
}
