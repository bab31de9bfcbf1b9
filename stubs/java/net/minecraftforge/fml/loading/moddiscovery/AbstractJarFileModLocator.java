// Stand-in for FML's AbstractJarFileModLocator: a locator that hands FML the jar files to load.
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

public abstract class AbstractJarFileModLocator implements IModLocator {
    public abstract Stream<Path> scanCandidates();
}
