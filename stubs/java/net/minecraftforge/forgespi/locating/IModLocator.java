// Stand-in for Forge's IModLocator service type: only the members the locator and its host use.
package net.minecraftforge.forgespi.locating;

import java.util.Map;

public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);
}
