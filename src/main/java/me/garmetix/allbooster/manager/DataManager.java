/*
 * Keeps per-player and shared booster state in one in-memory YAML tree loaded from data.yml, and
 * writes it to disk on a background thread. The public setters edit the tree on the caller's
 * thread and then call saveAsync, which turns the whole tree into a snapshot string. A single
 * daemon worker writes only the newest snapshot to a temporary file and moves it over data.yml.
 * Player entries live under "players.<uuid>", shared ones under "global" and "statistics". Legacy
 * HASTE entries are renamed to BREAK during construction, and shutdown must run last so the final
 * state reaches disk.
 */
package me.garmetix.allbooster.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAdjusters;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class DataManager {
    private final AllBooster plugin;
    private final File file;
    private final File tempFile;
    private final YamlConfiguration data;
    /**
     * A single thread means writes to data.yml and the temp file never overlap. It is a daemon so
     * it cannot keep the JVM alive on its own.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AllBooster-Data-Saver");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * True while a worker task is queued or running. It stops a second task from being submitted
     * alongside it.
     */
    private final AtomicBoolean saveQueued = new AtomicBoolean(false);
    /**
     * Holds the latest full YAML text not yet written. Each saveAsync overwrites the previous
     * value, so intermediate states may never reach disk, but the newest always does.
     */
    private final AtomicReference<String> pendingSnapshot = new AtomicReference<>();

    public DataManager(AllBooster plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "data.yml");
        this.tempFile = new File(plugin.getDataFolder(), "data.yml.tmp");
        // A missing file gives an empty tree, so a first start works without a data file.
        this.data = YamlConfiguration.loadConfiguration(file);
        // Runs before any getter can read, so callers only ever see BREAK keys.
        migrateLegacyData();
    }

    private void migrateLegacyData() {
        boolean changed = false;
        ConfigurationSection players = data.getConfigurationSection("players");
        if (players != null) {
            for (String uuid : players.getKeys(false)) {
                // The |= operator evaluates its right side every time, unlike ||, so both moves
                // run for each player even after one has already succeeded.
                changed |= moveSection("players." + uuid + ".active.HASTE", "players." + uuid + ".active.BREAK");
                changed |= moveSection("players." + uuid + ".inventory-snapshot.HASTE", "players." + uuid + ".inventory-snapshot.BREAK");
            }
        }
        // Any single move sets changed, and all of them together trigger just one save.
        changed |= moveSection("global.HASTE", "global.BREAK");
        if (changed) {
            plugin.getLogger().info("Migrated legacy booster data (HASTE -> BREAK) without data loss.");
            saveAsync();
        }
    }

    /**
     * When newPath is absent, each leaf of the old section is copied under newPath with its
     * relative key, so "global.HASTE.level" = 2 becomes "global.BREAK.level" = 2. When newPath
     * already exists, the new data wins and the old data is simply dropped. Returns true whenever
     * the old section existed, so removing a stale HASTE entry alone still causes a save.
     */
    private boolean moveSection(String oldPath, String newPath) {
        ConfigurationSection oldSection = data.getConfigurationSection(oldPath);
        if (oldSection == null) return false;
        if (!data.contains(newPath)) {
            for (Map.Entry<String, Object> entry : oldSection.getValues(true).entrySet()) {
                // getValues(true) also lists nested sections, whose leaves already appear under
                // dotted keys such as "a.b". Only the leaves are copied.
                if (!(entry.getValue() instanceof ConfigurationSection)) {
                    data.set(newPath + "." + entry.getKey(), entry.getValue());
                }
            }
        }
        data.set(oldPath, null);
        return true;
    }

    /**
     * An absent entry reads as enabled.
     */
    public boolean bossbar(UUID uuid) { return data.getBoolean("players." + uuid + ".bossbar", true); }
    public void bossbar(UUID uuid, boolean enabled) { data.set("players." + uuid + ".bossbar", enabled); saveAsync(); }

    /**
     * Only types known to the registry with a stored time above zero are returned. Level and value
     * default to 1, and a player with nothing stored gets an empty map.
     */
    public Map<BoosterType, ActiveBooster> load(UUID uuid) {
        Map<BoosterType, ActiveBooster> result = new EnumMap<>(BoosterType.class);
        for (BoosterType type : plugin.registry().types()) {
            String path = "players." + uuid + ".active." + type.name();
            long time = data.getLong(path + ".time", 0);
            if (time > 0) result.put(type, new ActiveBooster(type, data.getInt(path + ".level", 1), data.getInt(path + ".value", 1), time));
        }
        return result;
    }

    public void save(UUID uuid, Map<BoosterType, ActiveBooster> active) {
        String base = "players." + uuid + ".active";
        // Clearing the whole active section first removes types that are no longer in the map.
        // Without it, expired boosters would reload on the next load call.
        data.set(base, null);
        for (ActiveBooster booster : active.values()) {
            String path = base + "." + booster.type().name();
            data.set(path + ".level", booster.level());
            data.set(path + ".value", booster.value());
            // Stores the remaining seconds, which load later passes back as the time argument.
            data.set(path + ".time", booster.remainingSeconds());
        }
        saveAsync();
    }

    public ActiveBooster loadGlobalFly() {
        long time = data.getLong("global.FLY.time", 0);
        // Returns null when no positive time is stored, so callers must handle a missing global
        // FLY booster.
        return time > 0 ? new ActiveBooster(BoosterType.FLY, data.getInt("global.FLY.level", 1), data.getInt("global.FLY.value", 1), time) : null;
    }
    public void saveGlobalFly(ActiveBooster booster) {
        // Passing null or an expired booster deletes the entry, so it is not reloaded later.
        if (booster == null || booster.expired()) data.set("global.FLY", null);
        else {
            data.set("global.FLY.level", booster.level());
            data.set("global.FLY.value", booster.value());
            data.set("global.FLY.time", booster.remainingSeconds());
        }
        saveAsync();
    }

    /**
     * Each count array is indexed by level 1 to 3 and slot 0 is ignored, so an array needs at
     * least four elements. Types missing from counts are skipped, and because the section was
     * cleared first they read back as zero.
     */
    public void saveInventorySnapshot(UUID uuid, String playerName, Map<BoosterType, int[]> counts) {
        String base = "players." + uuid + ".inventory-snapshot";
        data.set(base, null);
        data.set("players." + uuid + ".name", playerName);
        for (BoosterType type : plugin.registry().types()) {
            int[] levels = counts.get(type);
            if (levels == null) continue;
            for (int level = 1; level <= 3; level++) data.set(base + "." + type.name() + "." + level, levels[level]);
        }
        saveAsync();
    }

    public Map<BoosterType, int[]> loadInventorySnapshot(UUID uuid) {
        Map<BoosterType, int[]> result = new EnumMap<>(BoosterType.class);
        for (BoosterType type : plugin.registry().types()) {
            int[] levels = new int[4];
            // Always returns an entry for every registered type: a four-element array with slot 0
            // left at zero and missing levels read as 0.
            for (int level = 1; level <= 3; level++) levels[level] = data.getInt("players." + uuid + ".inventory-snapshot." + type.name() + "." + level, 0);
            result.put(type, levels);
        }
        return result;
    }

    /**
     * Negative stored values are clamped to 0.
     */
    public int stored(UUID uuid, BoosterType type, int level) { return Math.max(0, data.getInt("players." + uuid + ".stored." + type.name() + "." + level, 0)); }
    public void addStored(UUID uuid, String playerName, BoosterType type, int level, int amount) {
        // An out-of-range level or a non-positive amount returns without writing or saving
        // anything.
        if (level < 1 || level > 3 || amount <= 0) return;
        String path = "players." + uuid + ".stored." + type.name() + "." + level;
        data.set("players." + uuid + ".name", playerName);
        data.set(path, stored(uuid, type, level) + amount);
        saveAsync();
    }
    public boolean takeStored(UUID uuid, BoosterType type, int level, int amount) {
        int current = stored(uuid, type, level);
        // Returns false and leaves data untouched when amount is not positive or too little is
        // stored. For example, with 5 stored, taking 3 leaves 2 and returns true, while taking 6
        // returns false.
        if (amount <= 0 || current < amount) return false;
        data.set("players." + uuid + ".stored." + type.name() + "." + level, current - amount);
        saveAsync();
        return true;
    }

    /**
     * Synchronized so that two purchases recorded at once cannot both read the same counter and
     * lose an increment.
     */
    public synchronized void recordShopPurchase(BoosterType type, double price) {
        if (type == null || price < 0) return;
        LocalDate today = LocalDate.now();
        // Weeks start on Monday: a Wednesday maps back two days, and a Monday maps to itself.
        LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        String todayString = today.toString();
        String weekString = weekStart.toString();

        // When the stored day differs from today, or none is stored, the daily counters reset
        // before this purchase is added. The weekly block below works the same way.
        if (!todayString.equals(data.getString("statistics.daily.date", ""))) {
            data.set("statistics.daily.date", todayString);
            data.set("statistics.daily.spent", 0.0D);
            data.set("statistics.daily.purchases", 0);
        }
        if (!weekString.equals(data.getString("statistics.weekly.start", ""))) {
            data.set("statistics.weekly.start", weekString);
            data.set("statistics.weekly.spent", 0.0D);
            data.set("statistics.weekly.purchases", 0);
        }

        // The total and per-type counters are never reset.
        data.set("statistics.total.spent", data.getDouble("statistics.total.spent", 0.0D) + price);
        data.set("statistics.total.purchases", data.getInt("statistics.total.purchases", 0) + 1);
        String base = "statistics.boosters." + type.name();
        data.set(base + ".spent", data.getDouble(base + ".spent", 0.0D) + price);
        data.set(base + ".purchases", data.getInt(base + ".purchases", 0) + 1);
        data.set("statistics.daily.spent", data.getDouble("statistics.daily.spent", 0.0D) + price);
        data.set("statistics.daily.purchases", data.getInt("statistics.daily.purchases", 0) + 1);
        data.set("statistics.weekly.spent", data.getDouble("statistics.weekly.spent", 0.0D) + price);
        data.set("statistics.weekly.purchases", data.getInt("statistics.weekly.purchases", 0) + 1);
        saveAsync();
    }

    /**
     * These getters are relative to "statistics."; statDate returns "-" when the entry is absent.
     */
    public double statDouble(String path) { return data.getDouble("statistics." + path, 0.0D); }
    public int statInt(String path) { return data.getInt("statistics." + path, 0); }
    public String statDate(String path) { return data.getString("statistics." + path, "-"); }

    public LocalDate lastBonusClaim(UUID uuid) { return readDate("players." + uuid + ".bonus-booster.last-claim"); }
    /**
     * A null date removes the entry, so later reads return null.
     */
    public void setLastBonusClaim(UUID uuid, String playerName, LocalDate date) { data.set("players." + uuid + ".name", playerName); data.set("players." + uuid + ".bonus-booster.last-claim", date == null ? null : date.toString()); saveAsync(); }
    public LocalDate lastBonusNotification(UUID uuid) { return readDate("players." + uuid + ".bonus-booster.last-notification"); }
    public void setLastBonusNotification(UUID uuid, LocalDate date) { data.set("players." + uuid + ".bonus-booster.last-notification", date == null ? null : date.toString()); saveAsync(); }
    /**
     * A missing or blank entry returns null. An unparseable one is logged and also returns null,
     * so a corrupt date is treated like no date at all.
     */
    private LocalDate readDate(String path) {
        String raw = data.getString(path);
        if (raw == null || raw.isBlank()) return null;
        try { return LocalDate.parse(raw); }
        catch (DateTimeParseException ex) { plugin.getLogger().warning("Invalid date in data.yml at " + path + ": " + raw); return null; }
    }

    public void saveAsync() {
        // Serializing on the caller's thread means the worker never reads the live tree while it
        // is being edited.
        pendingSnapshot.set(data.saveToString());
        startSaveWorker();
    }

    // Only one worker runs at a time; it keeps writing the latest snapshot until none is pending.
    private void startSaveWorker() {
        // Only the caller that switches the flag from false to true submits a task; all others
        // rely on that task to pick up their snapshot.
        if (!saveQueued.compareAndSet(false, true)) return;
        saveExecutor.execute(() -> {
            try {
                drainSnapshots();
            } finally {
                // The flag is cleared before the re-check. A snapshot published after the drain
                // loop ended but while the flag was still true would otherwise stay unwritten.
                saveQueued.set(false);
                if (pendingSnapshot.get() != null) startSaveWorker();
            }
        });
    }

    private void drainSnapshots() {
        String snapshot;
        // getAndSet(null) takes and clears the value atomically, so a snapshot published during a
        // write is picked up on the next pass.
        while ((snapshot = pendingSnapshot.getAndSet(null)) != null) {
            try {
                writeSnapshot(snapshot);
            } catch (IOException ex) {
                // The failed snapshot is not retried, but any later one contains the whole tree
                // anyway.
                plugin.getLogger().warning("Could not save data.yml: " + ex.getMessage());
            }
        }
    }

    private void writeSnapshot(String snapshot) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Could not create plugin data folder.");
        }
        // Writing to the temporary file and then moving it means data.yml is never left
        // half-written.
        Files.writeString(tempFile.toPath(), snapshot, StandardCharsets.UTF_8);
        try {
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicMoveFailed) {
            // Used when the file system rejects an atomic move; the file is still replaced, just
            // not atomically.
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void shutdown() {
        // Queues the final state before the executor stops accepting tasks.
        pendingSnapshot.set(data.saveToString());
        startSaveWorker();
        saveExecutor.shutdown();
        try {
            // Waits at most 10 seconds for queued writes, then interrupts the worker.
            if (!saveExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Timed out while waiting for data.yml to finish saving.");
                saveExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            saveExecutor.shutdownNow();
        }
        // A worker that had just seen no snapshot cannot re-submit once the executor is shut down,
        // so a final state still pending is written here.
        drainSnapshots();
    }
}
