/*
 * Holds one booster's type, level, multiplier value and remaining seconds; tick lowers the
 * countdown unless the booster is paused.
 */
package me.garmetix.allbooster.booster;

public final class ActiveBooster {

    private final BoosterType type;
    private final int level;
    private final int value;
    private long remainingSeconds;
    private boolean paused;

    public ActiveBooster(BoosterType type, int level, int value, long remainingSeconds) {
        this.type = type;
        this.level = level;
        this.value = value;
        // A negative duration is clamped to 0, so such a booster starts out expired.
        this.remainingSeconds = Math.max(0, remainingSeconds);
    }

    public BoosterType type() { return type; }
    public int level() { return level; }
    public int value() { return value; }
    public long remainingSeconds() { return remainingSeconds; }
    /**
     * Negative amounts are ignored, so this never shortens the remaining time.
     */
    public void addSeconds(long seconds) { remainingSeconds += Math.max(0, seconds); }
    public void tick() { if (!paused && remainingSeconds > 0) remainingSeconds--; }
    public boolean expired() { return remainingSeconds <= 0; }
    public boolean paused() { return paused; }
    public void paused(boolean paused) { this.paused = paused; }
}
