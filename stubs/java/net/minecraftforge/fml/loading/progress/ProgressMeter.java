// Stand-in for FML's ProgressMeter. The loading screen is a renderer and is not rebuilt: each new
// label is printed with the bar's position, so a run shows what the screen would.
package net.minecraftforge.fml.loading.progress;

public final class ProgressMeter {
    private final String name;
    private final int steps;
    private int current;
    private String label = "";

    ProgressMeter(String name, int steps) {
        this.name = name;
        this.steps = steps;
    }

    public void setAbsolute(int value) { current = value; }

    public void label(String text) {
        if (!text.equals(label)) System.out.println("[" + name + " " + current + "/" + steps + "] " + text);
        label = text;
    }

    public void complete() { current = steps; }

    String name() { return name; }
}
