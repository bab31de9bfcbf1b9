package net.brirevex.sync;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

/**
 * Mod locator that runs the whole sync once, when FML first asks for
 * candidates, and hands back the resulting list of mod jars.
 */
public class SyncLocator extends AbstractJarFileModLocator {

    /**
     * The result is cached, so the sync runs only on the first scanCandidates call.
     */
    private List<Path> result;

    @Override
    public Stream<Path> scanCandidates() {
        // SyncMain.run catches every Throwable itself and still returns a list.
        if (result == null)
            result = SyncMain.run(FMLPaths.GAMEDIR.get());
        return result.stream();
    }

    @Override public String name() { return "milestonesync"; }

    @Override public void initArguments(Map<String, ?> arguments) {}
}
