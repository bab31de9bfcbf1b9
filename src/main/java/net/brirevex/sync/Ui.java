package net.brirevex.sync;

import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.minecraftforge.fml.loading.progress.ProgressMeter;
import net.minecraftforge.fml.loading.progress.StartupNotificationManager;

/** Loading-bar + dialog UI. Both paths degrade to log-only instead of
    crashing the game. */
final class Ui {
    /**
     * This is typed Object so that a failed lookup of ProgressMeter lands in a catch. Null means
     * no bar, either because creation failed or because done ran.
     */
    private Object bar;

    Ui(String label) {
        try {
            // The bar has 1000 steps, and progress maps a fraction from 0 to 1 onto them.
            bar = StartupNotificationManager
                .addProgressBar(label, 1000);
        } catch (Throwable t) {
            bar = null;
        }
    }

    void progress(double fraction, String message) {
        if (bar == null) return;
        try {
            var meter = (ProgressMeter) bar;
            // Values are clamped: 0.4567 gives 456, 1.2 gives 1000 and -0.1 gives 0. NaN casts to
            // 0.
            meter.setAbsolute((int) Math.max(0, Math.min(1000, fraction * 1000)));
            meter.label(message);
        } catch (Throwable ignored) {}
    }

    void done() {
        if (bar == null) return;
        try {
            var meter = (ProgressMeter) bar;
            meter.complete();
            StartupNotificationManager.popBar(meter);
        } catch (Throwable ignored) {}
        // This is cleared even if popBar threw, so later progress and done calls do nothing.
        bar = null;
    }

    /** Logs a line and appends it to the loading-overlay message list. */
    static void message(String text) {
        SyncMain.log(text);
        try {
            StartupNotificationManager
                .addModMessage(text);
        } catch (Throwable ignored) {}
    }

    /** Shows the message as an overlay line and, on Windows unless
        milestonesync.nodialog is set, as a blocking always-on-top dialog.
        Without a dialog it waits fallbackSeconds instead. */
    static void notice(String title, String message, int fallbackSeconds) {
        // The overlay gets a single line, while the dialog keeps the original line breaks.
        message(message.replace('\n', ' '));
        boolean shown = false;
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")
                && !Boolean.getBoolean("milestonesync.nodialog")) {
            try {
                JDialog dialog = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE)
                    .createDialog(title);
                dialog.setAlwaysOnTop(true);
                dialog.setModal(true);
                dialog.setVisible(true); // blocks until closed
                dialog.dispose();
                shown = true;
            } catch (Throwable t) {
                SyncMain.log("dialog unavailable: " + t);
            }
        }
        if (!shown) {
            // The multiplication uses a long to avoid int overflow. An interrupt ends the wait
            // early.
            try { Thread.sleep(fallbackSeconds * 1000L); }
            catch (InterruptedException ignored) {}
        }
    }

    static String mb(long bytes) {
        // One MB here is 1,048,576 bytes, rounded half-up: 1,572,864 gives "2 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024.0));
    }
}
