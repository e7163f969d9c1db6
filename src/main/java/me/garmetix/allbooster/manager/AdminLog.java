/*
 * Records admin events as lines on the server console and in logs/admin.log under the plugin data
 * folder, with configuration switches deciding which targets run. event turns a message key into
 * localized text and hands it to write, which prints to the console at once and queues the file
 * append on one background thread. Appends and readLast lock the same instance, so a read never
 * sees a line only half written. shutdown should run last so that queued lines reach the file
 * before the thread is stopped.
 */
package me.garmetix.allbooster.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.garmetix.allbooster.AllBooster;

public final class AdminLog {
    private final AllBooster plugin;
    private final File file;
    /**
     * One worker thread runs appends one at a time in the order they were queued. Because the
     * thread is a daemon, it does not keep the process alive.
     */
    private final ExecutorService writer;

    public AdminLog(AllBooster plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "logs/admin.log");
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AllBooster-LogWriter");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The category is a key under "Logging." and is checked before the message is looked up. Each
     * replacement key is wrapped in percent signs, so the key "player" replaces "%player%".
     */
    public void event(String category, String messageKey, Map<String, String> replacements) {
        if (!enabled(category)) return;
        String message = plugin.lang().raw("logging.messages." + messageKey);
        for (Map.Entry<String, String> replacement : replacements.entrySet()) {
            message = message.replace("%" + replacement.getKey() + "%", replacement.getValue());
        }
        write(message);
    }

    public void event(String category, String messageKey) {
        event(category, messageKey, Map.of());
    }

    /**
     * Only the master switch is checked here, so callers that skip event also skip category
     * switches. The console line is printed on the caller's thread, while the file write is
     * queued.
     */
    public void write(String message) {
        if (!plugin.getConfig().getBoolean("Logging.enabled", true)) return;
        if (plugin.getConfig().getBoolean("Logging.log-to-console", true)) {
            plugin.getLogger().info("[AdminLog] " + message);
        }
        if (!plugin.getConfig().getBoolean("Logging.log-to-file", true)) return;
        writer.execute(() -> append(message));
    }

    private boolean enabled(String category) {
        return plugin.getConfig().getBoolean("Logging.enabled", true)
                && plugin.getConfig().getBoolean("Logging." + category, true);
    }

    /**
     * The file is opened in append mode and closed again for each line. A failed write only logs a
     * warning, and that line is lost.
     */
    private synchronized void append(String message) {
        String line = "[" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + "] " + message;
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            out.write(line + System.lineSeparator());
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not write admin log: " + ex.getMessage());
        }
    }

    public synchronized List<String> readLast(int amount) {
        if (!file.exists()) return List.of();
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            // At least one line is always requested. With 100 lines and an amount of 0, start is
            // 99 and only the last line is returned. With an amount of 500, start is 0 and every
            // line is returned.
            int start = Math.max(0, lines.size() - Math.max(1, amount));
            return new ArrayList<>(lines.subList(start, lines.size()));
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not read admin log: " + ex.getMessage());
            return List.of();
        }
    }

    /**
     * New appends are refused, and queued ones get up to 5 seconds to finish before the thread is
     * interrupted. If the wait is interrupted, the thread's interrupt flag is restored.
     */
    public void shutdown() {
        writer.shutdown();
        try {
            if (!writer.awaitTermination(5, TimeUnit.SECONDS)) writer.shutdownNow();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            writer.shutdownNow();
        }
    }
}
