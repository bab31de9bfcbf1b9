// Stand-in for FML's FMLLoader: only the side the game runs on, which the host sets.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist = Dist.CLIENT;

    private FMLLoader() {}

    public static Dist getDist() { return dist; }

    /** The host's part: FML knows its side from how the game was launched. */
    public static void setDist(Dist side) { dist = side; }
}
