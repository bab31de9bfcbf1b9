/*
 * Runs the sync for a game directory and reports which jars to load, catching every failure on the
 * way. run prepares a log folder and then delegates to Syncer. log sends each message to SLF4J or
 * stdout, and also to a timestamped file once run has set its path. main drives the same run from
 * the command line and turns Syncer's restart flag into an exit status.
 */
package net.brirevex.sync;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point (locator service + main class). Besides the game log,
 * everything goes to a dedicated, timestamped, append-only file.
 */
public final class SyncMain {
    public static final String VERSION = "1.0.0";

    /**
     * Null until run sets it, so messages logged earlier reach only the game log or stdout.
     */
    private static Path logFile;
    private static Object slf4j;

    private SyncMain() {}

    public static List<Path> run(Path gameDir) {
        try {
            Path dir = gameDir.resolve("milestonesync");
            Files.createDirectories(dir);
            logFile = dir.resolve("sync.log");
            try {
                // Caps the file at about 2 MB by deleting it and starting over. On a first run the
                // file does not exist, so Files.size throws, and that exception is ignored.
                if (Files.size(logFile) > 2_000_000L) Files.delete(logFile);
            } catch (IOException ignored) {}
            log("MilestoneSync " + VERSION + " starting in " + gameDir.toAbsolutePath());
            return new Syncer(gameDir).run();
        } catch (Throwable t) {
            log("sync failed: " + stack(t));
            try {
                return Syncer.installedMods(gameDir);
            } catch (Throwable t2) {
                log("could not list installed mods: " + stack(t2));
                return new ArrayList<>();
            }
        }
    }

    /**
     * Synchronized so concurrent callers do not interleave appended lines. The logger is looked up
     * once and cached; if getting or using it throws, the message goes to stdout with a prefix
     * instead.
     */
    static synchronized void log(String message) {
        try {
            if (slf4j == null)
                slf4j = LoggerFactory.getLogger("MilestoneSync");
            ((Logger) slf4j).info(message);
        } catch (Throwable t) {
            System.out.println("[MilestoneSync] " + message);
        }
        if (logFile != null) {
            try {
                // Each line is prefixed with local time, and CREATE plus APPEND creates the file
                // on first write. Write failures are dropped so logging never interrupts the sync.
                Files.writeString(logFile,
                    LocalDateTime.now().format(
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss ")) + message
                        + System.lineSeparator(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {}
        }
    }

    static String stack(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Manual run outside a locator: syncs the given game dir (or cwd),
        prints what the locator would load, and exits with a status code
        (3 = restart needed). */
    public static void main(String[] args) {
        // Defaults to the current directory when no argument is given.
        Path gameDir = Path.of(args.length > 0 ? args[0] : ".");
        List<Path> jars = run(gameDir);
        System.out.println("locator would load " + jars.size() + " jars");
        System.exit(Syncer.lastRestartRequired ? 3 : 0);
    }
}
