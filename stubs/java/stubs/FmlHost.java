// Host example, standing in for FML's start (the game is not rebuilt): it does FML's part for the
// locator and no more. Usage: FmlHost <gameDir> [server]
package stubs;

import java.nio.file.Path;
import java.util.Map;
import java.util.ServiceLoader;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;

public final class FmlHost {
    private FmlHost() {}

    public static void main(String[] args) {
        FMLPaths.GAMEDIR.set(Path.of(args[0]));
        FMLLoader.setDist(args.length > 1 && args[1].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        // FML finds locators the same way: through the service registrations on its class path.
        for (IModLocator locator : ServiceLoader.load(IModLocator.class)) {
            locator.initArguments(Map.of());
            if (locator instanceof AbstractJarFileModLocator jars) {
                jars.scanCandidates().forEach(jar -> System.out.println(locator.name() + " loads " + jar));
            }
        }
    }
}
