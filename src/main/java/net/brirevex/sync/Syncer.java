/*
 * Reconciles a game folder with a signed pack manifest before mods load. run gets a manifest from
 * loadManifest, which picks the highest serial among a built-in resource, a cached copy and a
 * server copy whose Ed25519 signature checks out. apply then compares each entry with the jars in
 * mods/ and with file hashes on disk, queues jobs, turns off conflicting user jars, and hands the
 * jobs to download, which runs them on a thread pool. A single state map read from state.json
 * holds the hash cache, applied hashes, installed entries and the load list; the constructor binds
 * live sub-maps into it, so every change reaches the one write in saveState. Workers share
 * failures, applied and hashCache through locks or a synchronized wrapper.
 */
package net.brirevex.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraftforge.fml.loading.FMLLoader;

/**
 * Keeps the game folder in line with the BrireVex pack manifest: verifies the server's signed
 * manifest, downloads mods and config files in parallel, turns off user mods that conflict with
 * the server's versions, and shows a popup when the game must be restarted or given more memory.
 */
final class Syncer {

    /** Whether the last run needed a restart. */
    static volatile boolean lastRestartRequired;

    /**
     * Used when the properties file has no manifestUrl, and also written into the properties file
     * created on first start.
     */
    private static final String DEFAULT_URL = "https://sync-server.example/sync/manifest.json";
    /**
     * Matches a line opening a [[mods]] array-of-tables header in mods.toml, allowing spaces
     * inside the brackets.
     */
    private static final Pattern MODS_SECTION = Pattern.compile("^\\s*\\[\\[\\s*mods\\s*\\]\\]");
    /**
     * Any other line starting with '[' opens a different table, which ends the [[mods]] block
     * during the scan.
     */
    private static final Pattern SECTION = Pattern.compile("^\\s*\\[");
    /**
     * Captures the double-quoted value of a modId key; single-quoted values are not matched.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");

    /**
     * Absolute and normalized, because key() relativizes against it and every cache key must be a
     * path relative to this folder.
     */
    private final Path game;
    /**
     * Working folder holding state.json, the cached manifest, the archive cache and the
     * servers.dat backup.
     */
    private final Path dir;
    /**
     * Managed mod jars live here rather than in mods/ and are returned to the caller as the load
     * list; apply prunes it to the current manifest.
     */
    private final Path managedDir;
    private final Path modsDir;
    /**
     * Filled from the properties file if one exists; otherwise left empty so every getProperty
     * default applies.
     */
    private final Properties cfg = new Properties();
    private final Http http = new Http();
    /** state.json, kept open (mutable) for the whole run and written back once at the end. */
    private final Map<String, Object> state;
    /**
     * Live view of the hashes entry in state. A value is trusted only while its size and
     * modification-time prefix still matches the file; scanModsFolder adds a fourth field with mod
     * ids.
     */
    private final Map<String, String> hashCache; // relPath -> "size:mtime:sha1[:modIds]"
    /**
     * Every key looked up or stored this run; saveState drops cache entries whose key is not here,
     * so files no longer checked fall out of state.json. Concurrent because prehash and download
     * workers add to it.
     */
    private final Set<String> touched = ConcurrentHashMap.newKeySet();
    /**
     * Last pack hash written or accepted for each manifest path; config policies compare against
     * it to tell a pack update from a local edit. Wrapped as synchronized because download workers
     * write to it.
     */
    private final Map<String, String> applied; // path -> sha1
    /**
     * Replaced wholesale at the end of apply with the wanted mod entries, so the next run knows
     * which early jars it placed in mods/.
     */
    private final Map<String, Object> installed; // path -> {kind, sha1}
    /**
     * Counts rewrites of locally changed files under the default config policy; handleConfig stops
     * rewriting a file after two.
     */
    private final Map<String, Object> strictRewrites; // path -> times a changed local file was rewritten
    /**
     * True only when no state.json existed; together with the hash-match test in apply it enables
     * adopting an existing install.
     */
    private final boolean firstRun;
    /**
     * Set when a jar in mods/ is added, deleted or renamed; report clears it again if any failure
     * was recorded.
     */
    private boolean restart;
    private final List<String> failures = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    /**
     * Order matters: the config is loaded and firstRun read before readState, and each sub-map
     * goes through stringMap or objMap, which put the same map object back into state, so later
     * edits reach saveState without copying.
     */
    Syncer(Path gameDir) throws IOException {
        this.game = gameDir.toAbsolutePath().normalize();
        this.dir = game.resolve("milestonesync");
        this.managedDir = dir.resolve("mods");
        this.modsDir = game.resolve("mods");
        loadConfig();
        // An existing but unreadable state.json gives an empty state yet still counts as not first
        // run, so adoption stays off.
        this.firstRun = !Files.isRegularFile(dir.resolve("state.json"));
        this.state = readState(dir);
        this.hashCache = stringMap(state, "hashes");
        // state keeps the unwrapped map; writes made through this synchronized wrapper still land
        // in it.
        this.applied = Collections.synchronizedMap(stringMap(state, "applied"));
        this.installed = objMap(state, "installed");
        this.strictRewrites = objMap(state, "strictRewrites");
    }

    /** Mods to load according to the last saved state, without syncing. */
    static List<Path> installedMods(Path gameDir) throws IOException {
        // Reads the saved state only; nothing is hashed or downloaded.
        Map<String, Object> state = readState(gameDir.resolve("milestonesync"));
        List<Path> out = new ArrayList<>();
        for (String name : Json.strings(state.get("load"))) {
            Path p = gameDir.resolve("milestonesync").resolve("mods").resolve(name);
            // A name that fails Manifest.safePath as a mods/ path, or whose file is gone, is
            // skipped rather than passed to the loader.
            if (Manifest.safePath("mods/" + name) && Files.isRegularFile(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** True on the physical client; false on dedicated servers. */
    private static boolean isClient() {
        try {
            return FMLLoader.getDist().isClient();
        } catch (Throwable t) {
            // If the loader can't tell yet, assume client.
            return true;
        }
    }

    // ----------------------------------------------------------------- run

    List<Path> run() throws Exception {
        // Cleared first so an early return never reports a restart left over from an earlier run.
        lastRestartRequired = false;
        // On a dedicated server nothing happens unless the milestonesync.server system property is
        // true.
        if (!isClient() && !Boolean.getBoolean("milestonesync.server")) {
            SyncMain.log("dedicated server: nothing to sync");
            return List.of();
        }
        // enabled defaults to true; any other value turns syncing off but still returns the
        // previously saved load list.
        if (!Boolean.parseBoolean(cfg.getProperty("enabled", "true").trim())) {
            SyncMain.log("disabled in config/milestonesync.properties; loading what is installed");
            return installedMods(game);
        }

        Ui ui = new Ui("BrireVex pack");
        try {
            ui.progress(0.0, "Checking for pack updates");
            Manifest manifest = loadManifest();
            // With no usable manifest from any source, the last saved load list is used unchanged.
            if (manifest == null) {
                Ui.message("MilestoneSync: no pack manifest available, keeping the installed files");
                return installedMods(game);
            }
            SyncMain.log("manifest " + manifest.name + " " + manifest.version
                    + " (serial " + manifest.serial + "), " + manifest.files.size() + " files");
            List<Path> load = apply(manifest, ui);
            // State is saved before the memory check and the report, and lastRestartRequired is
            // set after report, because report can clear restart when failures occurred.
            saveState();
            checkMemory(manifest);
            report();
            lastRestartRequired = restart;
            if (restart) {
                Ui.notice("BrireVex",
                        "The BrireVex pack is installed.\n\n"
                        + "Minecraft will close now. Start it again from your launcher\n"
                        + "and the game will load with everything in place.", 15);
                // The milestonesync.noexit property keeps the process alive after the notice, so
                // the caller receives the load list instead.
                if (!Boolean.getBoolean("milestonesync.noexit")) {
                    System.exit(0);
                }
            }
            return load;
        } finally {
            // Closes the progress window on a normal return or on an exception.
            ui.done();
        }
    }

    // ------------------------------------------------------------- manifest

    private Manifest loadManifest() {
        String url = cfg.getProperty("manifestUrl", DEFAULT_URL).trim();
        Manifest manifest = null;

        // Sources are ranked by serial: built-in first, then the cache when its serial is equal or
        // higher, then a verified server copy by the same rule. Example: built-in 12, cache 14,
        // server 13 gives 14.
        byte[] builtIn = resource("/milestonesync/manifest.json");
        if (builtIn != null) {
            manifest = tryParse(builtIn, "built-in");
        }
        Path cached = dir.resolve("manifest.json");
        byte[] cachedBytes = null;
        try {
            if (Files.isRegularFile(cached)) {
                cachedBytes = Files.readAllBytes(cached);
            }
        } catch (IOException ignored) {
        }
        Manifest fromCache = cachedBytes == null ? null : tryParse(cachedBytes, "cached");
        if (fromCache != null && (manifest == null || fromCache.serial >= manifest.serial)) {
            manifest = fromCache;
        }

        // Only https is fetched, or plain http when milestonesync.allowHttp is true; any other
        // scheme skips the network entirely and the local sources decide.
        if (url.startsWith("https://")
                || (Boolean.getBoolean("milestonesync.allowHttp") && url.startsWith("http://"))) {
            // Cheap path first: an unchanged signature means the cached manifest was already
            // verified during the session that saved it.
            byte[] sigBytes = http.fetchSmall(url + ".sig", Duration.ofSeconds(8));
            if (sigBytes != null) {
                String sigSha1 = Http.sha1(sigBytes);
                Manifest online = null;
                // sigSha1 is stored only after a verified body was written to the cache, so a
                // match lets the cached manifest stand in for the server copy without fetching the
                // body.
                if (fromCache != null && sigSha1.equals(Json.str(state.get("sigSha1"), ""))) {
                    online = fromCache;
                    SyncMain.log("server manifest unchanged (serial " + fromCache.serial + ")");
                } else {
                    // The body gets a longer 60-second timeout and is verified against the
                    // signature text read as ASCII.
                    byte[] body = http.fetchSmall(url, Duration.ofSeconds(60));
                    if (body != null && verify(body, new String(sigBytes, StandardCharsets.US_ASCII))) {
                        online = tryParse(body, "server");
                        // Cached only when it also wins the serial comparison, so an older server
                        // copy never overwrites a newer cached one.
                        if (online != null && (manifest == null || online.serial >= manifest.serial)) {
                            try {
                                Files.write(cached, body);
                                state.put("sigSha1", sigSha1);
                            } catch (IOException e) {
                                SyncMain.log("could not cache manifest: " + e);
                            }
                        }
                    } else if (body != null) {
                        warnings.add("The server's pack list has a bad signature, so it was ignored.");
                    }
                }
                if (online != null && (manifest == null || online.serial >= manifest.serial)) {
                    manifest = online;
                }
            } else {
                // No signature fetched means the server is treated as unreachable and the local
                // choice stands.
                SyncMain.log("server not reachable; using " + (manifest == null ? "nothing" : "serial " + manifest.serial));
            }
        }

        // A serial older than the highest one seen is only logged; the highest is remembered.
        long seen = Json.num(state.get("serial"), 0);
        // A lower serial is still used; only the log notes it.
        if (manifest != null && manifest.serial < seen) {
            SyncMain.log("note: using serial " + manifest.serial + " older than last seen " + seen);
        }
        if (manifest != null) {
            // Stores the maximum, so the highest serial ever used survives even when a lower one
            // is chosen.
            state.put("serial", Math.max(seen, manifest.serial));
        }
        return manifest;
    }

    private Manifest tryParse(byte[] bytes, String source) {
        try {
            // Any exception from parsing, not just an I/O error, becomes a log line and null,
            // which callers treat as no manifest from that source.
            return Manifest.parse(bytes);
        } catch (Exception e) {
            SyncMain.log(source + " manifest unusable: " + e.getMessage());
            return null;
        }
    }

    private boolean verify(byte[] data, String sigB64) {
        // The bundled key resource is read as text, trimmed and Base64-decoded into an X.509 key
        // spec for Ed25519.
        byte[] pubPem = resource("/milestonesync/public.key");
        if (pubPem == null) {
            SyncMain.log("no public key in this build; server manifests are not trusted");
            return false;
        }
        try {
            String b64 = new String(pubPem, StandardCharsets.US_ASCII).trim();
            PublicKey pub = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(pub);
            sig.update(data);
            // The signature text is trimmed before Base64 decoding, so a trailing newline from the
            // server does no harm.
            boolean ok = sig.verify(Base64.getDecoder().decode(sigB64.trim()));
            if (!ok) {
                SyncMain.log("manifest signature INVALID");
            }
            return ok;
        } catch (Exception e) {
            SyncMain.log("signature check failed: " + e);
            return false;
        }
    }

    private static byte[] resource(String path) {
        // A missing resource or a read error both give null, which callers treat as absent.
        try (InputStream in = Syncer.class.getResourceAsStream(path)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- apply

    private record Job(Manifest.Entry entry, Path target) {
    }

    /** Reconciles manifest and disk; returns the mod files to load, in manifest order. */
    private List<Path> apply(Manifest manifest, Ui ui) throws Exception {
        // The managed folder must exist before its targets are hashed and before it is listed for
        // pruning.
        Files.createDirectories(managedDir);

        ui.progress(0.02, "Checking installed files");
        Map<String, UserJar> userJars = scanModsFolder();
        Set<String> userHashes = new HashSet<>();
        Map<String, UserJar> userByModId = new HashMap<>();
        Set<String> optionalOwned = new HashSet<>();
        // Disabled jars mark optional entries the player turned off, by hash and by lower-cased
        // jar name. Enabled jars feed the exact-hash set and a modId index, where a later jar with
        // the same id replaces an earlier one.
        for (UserJar jar : userJars.values()) {
            if (jar.disabled) {
                optionalOwned.add(jar.sha1);
                optionalOwned.add(jar.baseName.toLowerCase(Locale.ROOT));
            } else {
                userHashes.add(jar.sha1);
                for (String id : jar.modIds) {
                    userByModId.put(id, jar);
                }
            }
        }
        Set<String> exclude = new HashSet<>();
        // Tokens are trimmed and lower-cased; blanks from stray commas are dropped.
        for (String token : cfg.getProperty("exclude", "").split(",")) {
            if (!token.isBlank()) {
                exclude.add(token.trim().toLowerCase(Locale.ROOT));
            }
        }

        List<Path> load = new ArrayList<>();
        List<Job> jobs = new ArrayList<>();
        // Archive jobs grouped by archive id, in manifest order, so each archive is fetched and
        // opened once.
        Map<String, List<Job>> archiveJobs = new LinkedHashMap<>();
        List<Job> inlineJobs = new ArrayList<>();
        // Path to kind and sha1 for every mod entry kept; it becomes installed at the end.
        Map<String, Map<String, Object>> wanted = new LinkedHashMap<>();
        Set<String> wantedManaged = new HashSet<>();
        Manifest.Entry serversEntry = null;
        Set<UserJar> toDisable = new HashSet<>();
        Set<String> disabledFor = new HashSet<>();

        // On a first run where most pack mods already sit in mods/, the existing install is
        // adopted instead of overwritten. Files that need a hash are hashed in parallel first.
        int packTotal = 0;
        int packMatch = 0;
        List<Path> probe = new ArrayList<>();
        // Only managed mod targets not already matched by hash, and config file targets, are
        // probed; early mods are never hashed in the main loop, so they are left out.
        for (Manifest.Entry e : manifest.files) {
            if (e.kind.equals("mod") || e.kind.equals("early")) {
                packTotal++;
                if (userHashes.contains(e.sha1)) {
                    packMatch++;
                } else if (e.kind.equals("mod")) {
                    probe.add(managedDir.resolve(e.fileName()));
                }
            } else if (e.kind.equals("file")) {
                probe.add(game.resolve(e.path));
            }
        }
        // Adoption needs at least 80% of mod and early entries to match an enabled jar by hash, in
        // integer math: 10 pack mods need 10*8/10 = 8 matches, 7 need 56/10 = 5.
        boolean adopt = firstRun && packTotal > 0 && packMatch >= packTotal * 8 / 10;
        if (adopt) {
            SyncMain.log("existing install found (" + packMatch + "/" + packTotal + " mods match); adopting it");
        }
        // Fills the hash cache in parallel so the hash calls in the loop below mostly hit the
        // cache.
        prehash(probe, ui);

        for (Manifest.Entry entry : manifest.files) {
            if (entry.kind.equals("mod") || entry.kind.equals("early")) {
                String name = entry.fileName();
                // An optional entry is skipped, and so left out of wanted, when a disabled jar has
                // its hash or file name, or the exclude setting lists it.
                if (entry.optional && (optionalOwned.contains(entry.sha1)
                        || optionalOwned.contains(name.toLowerCase(Locale.ROOT)) || excluded(entry, exclude))) {
                    SyncMain.log("skipping optional " + name + " (disabled by you)");
                    continue;
                }
                // Recorded even when the player's own jar supplies the file, so installed lists
                // that entry too.
                wanted.put(entry.path, Map.of("kind", entry.kind, "sha1", entry.sha1));
                // Such a mod is neither downloaded nor added to load, since mods/ already loads
                // the player's copy.
                if (userHashes.contains(entry.sha1)) {
                    continue; // the player already has exactly this pack build
                }
                // Server list says X, client has Y: the server wins.
                for (String id : entry.modIds) {
                    UserJar conflict = userByModId.get(id);
                    if (conflict != null && !conflict.sha1.equals(entry.sha1)) {
                        toDisable.add(conflict);
                        disabledFor.add(entry.path);
                    }
                }
                // Reached only when no enabled jar in mods/ has the entry's hash, so the jar is
                // always queued and a restart always requested.
                if (entry.kind.equals("early")) {
                    // Early mods go straight into mods/: a same-named user jar is turned off,
                    // and a restart is needed.
                    Path target = modsDir.resolve(name);
                    UserJar sameFile = userJars.get(name);
                    if (sameFile != null) {
                        // Renaming happens before downloads start, so the new jar can take the
                        // freed file name.
                        toDisable.add(sameFile);
                    }
                    jobs.add(new Job(entry, target));
                    restart = true;
                } else {
                    Path target = managedDir.resolve(name);
                    wantedManaged.add(name);
                    // hash returns null for a missing target, which never equals the pack hash, so
                    // missing files are always queued.
                    if (!entry.sha1.equals(hash(target))) {
                        jobs.add(new Job(entry, target));
                    }
                    if (!disabledFor.contains(entry.path)) {
                        load.add(target);
                    }
                }
            } else if (entry.kind.equals("servers")) {
                // Kept aside and merged after downloads; only the last servers entry counts.
                serversEntry = entry;
            } else {
                // Every kind other than mod, early and servers is treated as a config file.
                handleConfig(entry, adopt, inlineJobs, archiveJobs, jobs);
            }
        }

        // Early mods the server no longer ships are deleted if they are still the version we installed.
        for (Map.Entry<String, Object> old : installed.entrySet()) {
            // Only records from the previous run that are no longer wanted are checked.
            if (wanted.containsKey(old.getKey())) {
                continue;
            }
            Map<String, Object> rec = Json.obj(old.getValue());
            String name = old.getKey().substring(old.getKey().lastIndexOf('/') + 1);
            if ("early".equals(rec.get("kind"))) {
                // Delete the jar so the game stops loading it.
                Path jar = modsDir.resolve(name);
                // Deleted only when the jar still has the hash recorded at install time, so a file
                // the player replaced is left in place.
                if (Files.exists(jar) && Json.str(rec.get("sha1"), "").equals(hash(jar))) {
                    try {
                        Files.delete(jar);
                        restart = true;
                    } catch (IOException e) {
                        warnings.add("Please delete mods/" + name + " (the server no longer uses it).");
                    }
                }
            }
        }

        // Prune managed mods no longer in the manifest, and abandoned .part files.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(managedDir)) {
            // Anything not queued as a managed target this run is deleted, including a managed jar
            // now covered by the player's identical copy in mods/, plus leftover .part files.
            for (Path file : files) {
                String name = file.getFileName().toString();
                if (Files.isRegularFile(file) && (!wantedManaged.contains(name) || name.endsWith(".part"))) {
                    Files.deleteIfExists(file);
                }
            }
        }

        for (UserJar jar : toDisable) {
            // The .milestonesync-disabled suffix is one that scanModsFolder reads as disabled;
            // REPLACE_EXISTING overwrites an earlier disabled copy of the same name.
            Path off = jar.path.resolveSibling(jar.path.getFileName() + ".milestonesync-disabled");
            try {
                Files.move(jar.path, off, StandardCopyOption.REPLACE_EXISTING);
                warnings.add("Turned off mods/" + jar.path.getFileName()
                        + ": the server runs a different version.");
                restart = true;
            } catch (IOException e) {
                warnings.add("Remove mods/" + jar.path.getFileName()
                        + ": the server runs a different version of it.");
            }
        }

        // Runs after disabling and pruning so downloads never race with those file moves.
        download(manifest, jobs, archiveJobs, ui);

        // Inline files are decoded and checked against their hash on this thread after downloads;
        // a mismatch writes nothing.
        for (Job job : inlineJobs) {
            try {
                byte[] data = Base64.getDecoder().decode(job.entry.data);
                if (!Http.sha1(data).equals(job.entry.sha1)) {
                    throw new IOException("inline data hash mismatch");
                }
                writeAtomic(job.target, data);
                remember(job.target, job.entry.sha1);
                applied.put(job.entry.path, job.entry.sha1);
            } catch (Exception e) {
                failures.add(job.entry.path + ": " + e.getMessage());
            }
        }

        // Merged only when the servers entry hash differs from the one last recorded under the key
        // servers.dat.
        if (serversEntry != null && !serversEntry.sha1.equals(applied.get("servers.dat"))) {
            mergeServers(manifest, serversEntry);
        }

        // Anything that failed to apply must not be loaded this session.
        for (Job job : jobs) {
            // A mod whose download failed has no file at its target, or still an older build, so
            // it is dropped from the load list. Early mods never enter that list.
            if (job.entry.kind.equals("mod") && !job.entry.sha1.equals(hash(job.target))) {
                load.remove(job.target);
            }
        }
        // installed becomes exactly this run's wanted mod entries, so the early-mod deletion check
        // above sees them next run.
        installed.clear();
        installed.putAll(wanted);
        List<String> loadNames = new ArrayList<>();
        for (Path p : load) {
            loadNames.add(p.getFileName().toString());
        }
        // Stored as file names only; installedMods rebuilds the paths under the managed folder.
        state.put("load", loadNames);
        ui.progress(1.0, "BrireVex pack ready");
        return load;
    }

    private static boolean excluded(Manifest.Entry entry, Set<String> exclude) {
        // A token matches when the lower-cased file name starts with it or a mod id equals it
        // ignoring case. Example: token "abc" excludes "ABC-core-1.0.jar".
        String name = entry.fileName().toLowerCase(Locale.ROOT);
        for (String token : exclude) {
            if (name.startsWith(token)) {
                return true;
            }
            for (String id : entry.modIds) {
                if (id.equalsIgnoreCase(token)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --------------------------------------------------------------- configs

    /** Decides by the entry's policy whether a config file gets (re)written, and queues it if so. */
    private void handleConfig(Manifest.Entry entry, boolean adopt, List<Job> inlineJobs,
            Map<String, List<Job>> archiveJobs, List<Job> jobs) throws IOException {
        // Config targets resolve against the game folder, and their current hash comes through the
        // shared cache.
        Path target = game.resolve(entry.path);
        String local = hash(target);
        String lastApplied = applied.get(entry.path);
        boolean install = switch (entry.policy) {
            // Written only when neither a file nor a record exists and no adoption is happening; a
            // file once placed or adopted is never touched again.
            case "once" -> local == null && lastApplied == null && !adopt;
            // No local file: rewritten when the pack hash differs from the last applied one, but
            // during adoption only if something was applied before. Local file: replaced only when
            // it differs from the pack and the pack moved on since the last apply. Example:
            // applied A, local A, pack B installs; applied B, local edited to C, pack B keeps C.
            case "update" -> local == null
                    ? !entry.sha1.equals(lastApplied) && (!adopt || lastApplied != null)
                    : !local.equals(entry.sha1) && lastApplied != null && !lastApplied.equals(entry.sha1);
            // Any other policy enforces the pack hash. A differing existing file is rewritten
            // twice and then left alone: counts 0 and 1 rewrite, count 2 stops. A missing file is
            // always rewritten without counting, and a matching one resets the count.
            default -> {
                boolean differs = !entry.sha1.equals(local);
                if (differs && local != null) {
                    long rewrites = Json.num(strictRewrites.get(entry.path), 0);
                    if (rewrites >= 2) {
                        yield false; // stop rewriting a file that keeps being changed locally
                    }
                    strictRewrites.put(entry.path, rewrites + 1);
                } else if (!differs) {
                    strictRewrites.remove(entry.path);
                }
                yield differs;
            }
        };
        // Recording the pack hash here gives the update policy a baseline, so a player's later
        // edit is kept unless the pack changes.
        if (!install) {
            if (local != null || adopt) {
                applied.put(entry.path, entry.sha1); // adopt or keep; never re-ask about it
            }
            return;
        }
        Job job = new Job(entry, target);
        // Inline data takes priority over an archive, and an archive over plain URLs.
        if (entry.data != null) {
            inlineJobs.add(job);
        } else if (entry.archive != null) {
            archiveJobs.computeIfAbsent(entry.archive, k -> new ArrayList<>()).add(job);
        } else {
            jobs.add(job);
        }
    }

    // -------------------------------------------------------------- download

    private void download(Manifest manifest, List<Job> jobs, Map<String, List<Job>> archiveJobs, Ui ui)
            throws Exception {
        // Negative sizes count as zero; archived files contribute through their archive's size
        // instead of their own.
        long total = 0;
        for (Job j : jobs) {
            total += Math.max(0, j.entry.size);
        }
        for (String id : archiveJobs.keySet()) {
            total += Math.max(0, manifest.archives.get(id).size);
        }
        if (jobs.isEmpty() && archiveJobs.isEmpty()) {
            return;
        }
        // At least 1, so the progress fraction below never divides by zero.
        long totalBytes = Math.max(1, total);
        // Counts individual files, including each file inside the archives.
        int totalFiles = jobs.size() + archiveJobs.values().stream().mapToInt(List::size).sum();
        SyncMain.log("downloading " + jobs.size() + " files + " + archiveJobs.size()
                + " pack archive(s), " + Ui.mb(total));
        Ui.message("MilestoneSync: downloading " + totalFiles + " files (" + Ui.mb(total) + ")");

        AtomicLong done = new AtomicLong();
        AtomicInteger doneFiles = new AtomicInteger();
        // Clamped to 1..12, for example 20 becomes 12 and 0 becomes 1.
        int threads = Math.max(1, Math.min(12,
                Integer.parseInt(cfg.getProperty("threads", "6").trim())));
        // Daemon threads, so a stalled download cannot keep the process alive after the pool is
        // abandoned.
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "MilestoneSync-download");
            t.setDaemon(true);
            return t;
        });
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (Map.Entry<String, List<Job>> e : archiveJobs.entrySet()) {
                // One task per archive; its files are counted all at once when extraction
                // finishes.
                futures.add(pool.submit(() -> {
                    extractArchive(manifest.archives.get(e.getKey()), e.getValue(), done);
                    doneFiles.addAndGet(e.getValue().size());
                    return null;
                }));
            }
            for (Job job : jobs) {
                futures.add(pool.submit(() -> {
                    try {
                        // The shared done counter feeds the byte progress; the hash cache is
                        // refreshed right after the write, so later checks skip rehashing.
                        http.download(job.entry.urls, job.target, job.entry.sha1, job.entry.size, done);
                        remember(job.target, job.entry.sha1);
                        // Only config files are recorded as applied; mod results are checked later
                        // through the hash cache.
                        if (job.entry.kind.equals("file")) {
                            applied.put(job.entry.path, job.entry.sha1);
                        }
                    } catch (IOException e) {
                        synchronized (failures) {
                            failures.add(job.entry.path + ": " + e.getMessage());
                        }
                    }
                    doneFiles.incrementAndGet();
                    return null;
                }));
            }
            pool.shutdown();
            // Polls every 250 ms to move the bar from 5% to 95% by bytes done.
            while (!pool.awaitTermination(250, TimeUnit.MILLISECONDS)) {
                long d = done.get();
                ui.progress(0.05 + 0.9 * d / totalBytes, "Downloading BrireVex pack: "
                        + Ui.mb(d) + " / " + Ui.mb(totalBytes) + " (" + doneFiles.get() + "/" + totalFiles + " files)");
            }
            // I/O errors are already recorded inside the tasks; this collects any other exception
            // a task threw.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (Exception e) {
                    failures.add(String.valueOf(e.getCause()));
                }
            }
        } finally {
            // Interrupts any workers still running if waiting was cut short by an exception.
            pool.shutdownNow();
        }
    }

    /** Downloads a pack archive (reusing a valid cached copy) and extracts the given jobs from it. */
    private void extractArchive(Manifest.Archive archive, List<Job> jobs, AtomicLong done) {
        // One cache file per archive id, reused across runs when keepCache is true.
        Path cache = dir.resolve("cache").resolve(archive.id + ".zip");
        try {
            // Downloaded again when the cache is missing, the archive has no hash, or the cached
            // file's hash differs.
            if (!Files.isRegularFile(cache) || archive.sha1 == null
                    || !archive.sha1.equals(Http.sha1(cache))) {
                http.download(archive.urls, cache, archive.sha1, archive.size, done);
            } else if (done != null) {
                // A cached archive still adds its size, so the byte progress can reach its total.
                done.addAndGet(Math.max(0, archive.size)); // cached: count it as downloaded
            }
            try (ZipFile zip = new ZipFile(cache.toFile())) {
                for (Job job : jobs) {
                    try {
                        ZipEntry ze = zip.getEntry(job.entry.archiveEntry());
                        if (ze == null) {
                            throw new IOException("not in the pack archive");
                        }
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        // Each file streams into a .part sibling while hashing in the same pass,
                        // and replaces the target only when the hash matches.
                        Path part = job.target.resolveSibling(job.target.getFileName() + ".part");
                        Files.createDirectories(job.target.getParent());
                        try (InputStream in = zip.getInputStream(ze);
                             OutputStream out = Files.newOutputStream(part)) {
                            byte[] buf = new byte[65536];
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                                md.update(buf, 0, n);
                            }
                        }
                        String got = HexFormat.of().formatHex(md.digest());
                        if (!got.equals(job.entry.sha1)) {
                            Files.deleteIfExists(part);
                            throw new IOException("hash mismatch in archive");
                        }
                        // A failure of one file is recorded and the loop moves on to the next.
                        Files.move(part, job.target, StandardCopyOption.REPLACE_EXISTING);
                        remember(job.target, got);
                        applied.put(job.entry.path, job.entry.sha1);
                    } catch (Exception e) {
                        synchronized (failures) {
                            failures.add(job.entry.path + ": " + e.getMessage());
                        }
                    }
                }
            }
            // The archive is deleted after extraction unless keepCache is true.
            if (!Boolean.parseBoolean(cfg.getProperty("keepCache", "false"))) {
                Files.deleteIfExists(cache);
            }
        } catch (Exception e) {
            synchronized (failures) {
                failures.add("pack archive " + archive.id + ": " + e.getMessage()
                        + " (" + jobs.size() + " files)");
            }
        }
    }

    // -------------------------------------------------------------- servers

    private void mergeServers(Manifest manifest, Manifest.Entry entry) {
        // With no server address nothing is written and nothing recorded, so the merge is tried
        // again next run.
        if (manifest.serverAddress.isEmpty()) {
            return;
        }
        Path dat = game.resolve("servers.dat");
        try {
            byte[] original = Files.isRegularFile(dat) ? Files.readAllBytes(dat) : null;
            byte[] merged = ServersDat.merge(original,
                    manifest.serverName.isEmpty() ? "BrireVex" : manifest.serverName,
                    manifest.serverAddress);
            // A null result leaves servers.dat unchanged.
            if (merged != null) {
                if (original != null) {
                    // The previous file is backed up before the overwrite, replacing any earlier
                    // backup.
                    Files.write(dir.resolve("servers.dat.before-milestonesync"), original);
                }
                writeAtomic(dat, merged);
                SyncMain.log("added " + manifest.serverAddress + " to the multiplayer list");
            }
            // Recorded even when nothing changed, so the same servers entry is not merged again.
            applied.put("servers.dat", entry.sha1);
        } catch (Exception e) {
            SyncMain.log("could not update servers.dat: " + e);
        }
    }

    // --------------------------------------------------------------- report

    private void checkMemory(Manifest manifest) {
        // Skipped when the manifest sets no minimum or on a dedicated server.
        if (manifest.minMemoryMb <= 0 || !isClient()) {
            return;
        }
        long max = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        // Warns only below 80% of the requirement: a pack needing 8192 MB warns under 6553 MB, so
        // a launcher set to 7168 MB passes.
        if (max < manifest.minMemoryMb * 8L / 10L) {
            Ui.notice("BrireVex: more memory needed", String.format(Locale.ROOT,
                    "Minecraft has %.1f GB of memory, but this pack needs %.0f GB.%n%n"
                    + "Open your launcher's settings (Java or Memory)%nand set the maximum memory to %.0f GB, "
                    + "or the game will freeze and crash.",
                    max / 1024.0, manifest.minMemoryMb / 1024.0, manifest.minMemoryMb / 1024.0), 6);
        }
    }

    private void report() {
        // Warnings are shown whether or not anything failed.
        for (String w : warnings) {
            Ui.message("MilestoneSync: " + w);
        }
        if (failures.isEmpty()) {
            SyncMain.log("sync finished, all files in place" + (restart ? "; restart needed" : ""));
            return;
        }
        for (String f : failures) {
            SyncMain.log("FAILED " + f);
        }
        restart = false; // never ask for a restart over a half-applied pack
        Ui.notice("BrireVex: download problem",
                "MilestoneSync could not download " + failures.size() + " file(s).\n"
                + "Check your internet connection and restart the game.\n\n"
                + "Details are in the milestonesync/sync.log file in your game folder.", 10);
    }

    // ------------------------------------------------------ mods folder scan

    private static final class UserJar {
        /**
         * Path as found, including any disabled suffix.
         */
        Path path;
        /**
         * For a disabled jar the name is cut right after ".jar", matching the manifest file name;
         * otherwise the full name.
         */
        String baseName;
        String sha1;
        boolean disabled;
        /**
         * Stays empty for disabled jars, so they never enter the conflict index.
         */
        List<String> modIds = new ArrayList<>();
    }

    /**
     * Keyed by the exact on-disk file name, which the early-mod branch in apply uses to find a
     * same-named jar.
     */
    private Map<String, UserJar> scanModsFolder() throws IOException {
        Map<String, UserJar> out = new LinkedHashMap<>();
        if (!Files.isDirectory(modsDir)) {
            return out;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(modsDir)) {
            for (Path path : files) {
                String name = path.getFileName().toString();
                String lower = name.toLowerCase(Locale.ROOT);
                // Both the loader's .jar.disabled suffix and the one this code uses for turned-off
                // jars count as disabled.
                boolean disabled = lower.endsWith(".jar.disabled")
                        || lower.endsWith(".jar.milestonesync-disabled");
                if (!Files.isRegularFile(path) || !(lower.endsWith(".jar") || disabled)) {
                    continue;
                }
                UserJar jar = new UserJar();
                jar.path = path;
                jar.disabled = disabled;
                // Example: "Foo.jar.disabled" gives "Foo.jar".
                jar.baseName = disabled ? name.substring(0, lower.indexOf(".jar") + 4) : name;
                // hash and mod ids are cached by size and modification time
                String key = key(path);
                touched.add(key);
                String sig = Files.size(path) + ":" + Files.getLastModifiedTime(path).toMillis() + ":";
                String cached = hashCache.get(key);
                // Accepted only with a matching size and mtime prefix and exactly four fields; an
                // entry written by hash() has three, so that jar is rehashed and its mod ids read.
                if (cached != null && cached.startsWith(sig) && cached.split(":", -1).length == 4) {
                    String[] parts = cached.split(":", -1);
                    jar.sha1 = parts[2];
                    // An empty ids field gives no ids rather than one blank id.
                    if (!parts[3].isEmpty()) {
                        jar.modIds = List.of(parts[3].split(","));
                    }
                } else {
                    jar.sha1 = Http.sha1(path);
                    jar.modIds = disabled ? List.of() : modIds(path);
                    // Stored with the mod-id suffix that hash() strips when it reads the same key.
                    hashCache.put(key, sig + jar.sha1 + ":" + String.join(",", jar.modIds));
                }
                out.put(name, jar);
            }
        }
        return out;
    }

    /** Mod ids declared in META-INF/mods.toml (simple textual scan). */
    static List<String> modIds(Path jar) {
        // A jar without META-INF/mods.toml gives an empty list.
        List<String> ids = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry toml = zip.getEntry("META-INF/mods.toml");
            if (toml == null) {
                return ids;
            }
            String text;
            try (InputStream in = zip.getInputStream(toml)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean inMods = false;
            // The scan is line by line; keys inside [[mods]] blocks are collected until the next
            // table header.
            for (String line : text.split("\\R")) {
                if (MODS_SECTION.matcher(line).find()) {
                    inMods = true;
                } else if (SECTION.matcher(line).find()) {
                    inMods = false; // [[dependencies.x]] also opens another array-of-tables
                } else if (inMods) {
                    Matcher m = MOD_ID.matcher(line);
                    if (m.find()) {
                        ids.add(m.group(1));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    // ---------------------------------------------------------- hash cache

    private String key(Path file) {
        // Backslashes become forward slashes, so keys look the same on every platform.
        return game.relativize(file.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }

    private String hash(Path file) throws IOException {
        // Null for a missing file or a non-regular file; callers treat null as no local copy.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String key = key(file);
        touched.add(key);
        String sig = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis() + ":";
        String cached;
        synchronized (hashCache) {
            cached = hashCache.get(key);
        }
        // The size and mtime prefix stands in for rehashing; touching the file changes the mtime
        // and forces a new hash.
        if (cached != null && cached.startsWith(sig)) {
            String rest = cached.substring(sig.length());
            int colon = rest.indexOf(':');
            return colon < 0 ? rest : rest.substring(0, colon); // entries from the mods scan carry a mod-id suffix
        }
        // Hashed outside the lock, so workers hashing different files run in parallel.
        String sha1 = Http.sha1(file);
        synchronized (hashCache) {
            hashCache.put(key, sig + sha1);
        }
        return sha1;
    }

    private void prehash(List<Path> files, Ui ui) throws InterruptedException {
        // Eight fixed workers; read errors are ignored because apply hashes the same files again
        // and handles them there.
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "MilestoneSync-hash");
            t.setDaemon(true);
            return t;
        });
        AtomicInteger done = new AtomicInteger();
        for (Path f : files) {
            pool.execute(() -> {
                try {
                    hash(f);
                } catch (IOException ignored) {
                }
                done.incrementAndGet();
            });
        }
        pool.shutdown();
        // Moves the bar from 2% to 5% while hashing.
        while (!pool.awaitTermination(250, TimeUnit.MILLISECONDS)) {
            ui.progress(0.02 + 0.03 * done.get() / Math.max(1, files.size()),
                    "Checking installed files (" + done.get() + "/" + files.size() + ")");
        }
    }

    private void remember(Path file, String sha1) {
        try {
            touched.add(key(file));
            // Read after the file is written, so the stored size and mtime match what the next
            // hash call sees.
            String value = Files.size(file) + ":" + Files.getLastModifiedTime(file).toMillis() + ":" + sha1;
            synchronized (hashCache) {
                hashCache.put(key(file), value);
            }
        } catch (IOException e) {
            // If the file cannot be read, its entry is dropped so the next check rehashes.
            synchronized (hashCache) {
                hashCache.remove(key(file));
            }
        }
    }

    // ------------------------------------------------------------ plumbing

    private void loadConfig() throws IOException {
        Path file = game.resolve("config").resolve("milestonesync.properties");
        // An existing file is loaded as is; it is never rewritten or completed with new keys.
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                cfg.load(in);
            }
            return;
        }
        Files.createDirectories(file.getParent());
        // The new default file is written but not loaded into cfg; the defaults in each
        // getProperty call give the same values.
        Files.writeString(file, String.join(System.lineSeparator(),
                "# MilestoneSync: keeps this game folder in line with the BrireVex server.",
                "# enabled=false stops all downloads (already installed files keep loading).",
                "enabled=true",
                "manifestUrl=" + DEFAULT_URL,
                "# Parallel downloads from the mod CDNs.",
                "threads=6",
                "# Optional client-only mods to skip: comma-separated file name starts or mod ids, e.g. threatengl,distanthorizons",
                "exclude=", ""), StandardCharsets.UTF_8);
    }

    /** Reads state.json from the given folder, or an empty state if it is missing or unreadable. */
    private static Map<String, Object> readState(Path dir) {
        // A parse error is logged and gives a fresh empty state rather than failing the run.
        Path file = dir.resolve("state.json");
        try {
            if (Files.isRegularFile(file)) {
                return Json.obj(Json.parse(Files.readString(file, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            SyncMain.log("state.json unreadable, starting fresh: " + e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    private void saveState() throws IOException {
        // Stamps the writing version, then prunes cache keys not touched this run before the
        // single write.
        state.put("version", SyncMain.VERSION);
        synchronized (hashCache) {
            hashCache.keySet().retainAll(touched);
        }
        writeAtomic(dir.resolve("state.json"), Json.write(state).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> stringMap(Map<String, Object> state, String key) {
        // Unchecked cast: values are assumed to be strings. The result is put back so the field
        // and state share one map.
        Map<String, String> out = (Map<String, String>) (Map<?, ?>) Json.obj(state.get(key));
        state.put(key, out);
        return out;
    }

    private static Map<String, Object> objMap(Map<String, Object> state, String key) {
        // Put back into state for the same reason as in stringMap.
        Map<String, Object> out = Json.obj(state.get(key));
        state.put(key, out);
        return out;
    }

    private static void writeAtomic(Path target, byte[] data) throws IOException {
        Files.createDirectories(target.getParent());
        // Writes a .part sibling and then replaces the target; an interrupted write leaves only
        // the .part file, which apply prunes inside the managed mods folder.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        Files.write(part, data);
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }
}
