/*
 * Runs the packaged jar's main in a separate JVM against a published pack that holds an early mod,
 * and checks the console output and exit code.
 */
package net.brirevex.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built jar's main, alone on the class path in a child JVM. */
class JarIT {
    @Test
    void manualRunExitsThreeWhenARestartIsNeeded(@TempDir Path tmp) throws Exception {
        try (Pack pack = new Pack(tmp)) {
            pack.add("mods/core.jar", "early", Pack.jar("core", "1"));
            pack.publish();
            // The child uses the test's own JDK through java.home, and stderr is merged into
            // out.txt so each assertion message can show the full output.
            Process java = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Dmilestonesync.noexit=true", "-Dmilestonesync.allowHttp=true",
                    "-jar", "target/milestonesync-1.0.0.jar", pack.game.toString())
                    .redirectErrorStream(true).redirectOutput(tmp.resolve("out.txt").toFile()).start();
            // waitFor returns false after 60 seconds, which fails the test instead of hanging on a
            // stuck child.
            assertTrue(java.waitFor(60, TimeUnit.SECONDS));
            String out = Files.readString(tmp.resolve("out.txt"));
            assertTrue(out.contains("locator would load 0 jars"), out);
            // Exit code 3 is the value this test expects once the early jar has been placed and a
            // restart is needed.
            assertEquals(3, java.exitValue(), out);
        }
    }
}
