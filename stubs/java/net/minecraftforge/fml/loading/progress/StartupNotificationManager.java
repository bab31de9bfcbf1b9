// Stand-in for FML's StartupNotificationManager: bars and overlay lines go to standard output
// instead of the early loading screen.
package net.minecraftforge.fml.loading.progress;

public final class StartupNotificationManager {
    private StartupNotificationManager() {}

    public static ProgressMeter addProgressBar(String name, int steps) {
        return new ProgressMeter(name, steps);
    }

    public static void popBar(ProgressMeter bar) {
        System.out.println("[" + bar.name() + "] done");
    }

    public static void addModMessage(String message) {
        System.out.println("[overlay] " + message);
    }
}
