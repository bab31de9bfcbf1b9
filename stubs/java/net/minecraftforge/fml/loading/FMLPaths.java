// Stand-in for FML's FMLPaths: only the game folder, which the host sets before loading mods.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of(".");

    public Path get() { return path; }

    /** The host's part: FML sets this from the launcher's arguments. */
    public void set(Path path) { this.path = path; }
}
