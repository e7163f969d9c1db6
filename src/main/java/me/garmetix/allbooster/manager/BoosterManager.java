/*
 * Tracks timed boosters for each player plus one server-wide flight booster, and drives their
 * timers, effects and display from a scheduler task that runs about once a second. Each player's
 * map is loaded from DataManager the first time it is requested. It is saved on activation, stop,
 * quit and every sixty ticks, and the global flight booster is saved whenever it changes. Each
 * tick advances the timers, flags boosters in disallowed worlds as paused when world-behaviour is
 * PAUSE, shows countdown titles and expiry notices, drops expired entries, re-applies flight and
 * haste, and refreshes the boss bar. Flight that the booster granted is recorded separately, so
 * that only that flight is taken away later. start must be called once for any of this to run.
 */
package me.garmetix.allbooster.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.ActiveBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.registry.BoosterDefinition;
import me.garmetix.allbooster.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class BoosterManager {
    private final AllBooster plugin; private final DataManager data; private final AdminLog log;
    /**
     * Per-player booster maps, filled on demand by get. Entries are not removed on quit, so a
     * player who rejoins reuses the map held in memory instead of reloading it.
     */
    private final Map<UUID, Map<BoosterType, ActiveBooster>> active = new ConcurrentHashMap<>();
    private final Map<UUID, BossBar> bars = new HashMap<>();
    /**
     * Rotation counter for the boss bar, advanced once per switch interval and wrapped against the
     * number of visible boosters when it is read.
     */
    private final Map<UUID, Integer> barIndex = new HashMap<>();
    /**
     * Next position in the player's list of nearly expired boosters, used to alternate countdown
     * titles.
     */
    private final Map<UUID, Integer> countdownIndex = new HashMap<>();
    /**
     * Key of the last countdown title sent, made of the type name and the remaining seconds, so
     * the same title is not sent twice.
     */
    private final Map<UUID, String> lastCountdownDisplay = new HashMap<>();
    // Tracks only fly temporarily granted by this plugin so expired boosters cannot strip Essentials/other plugins.
    private final Set<UUID> flyGrantedByBooster = ConcurrentHashMap.newKeySet();
    /**
     * The global flight booster is null when none is running. ticks counts tick runs since start
     * and drives bar rotation and periodic saves.
     */
    private ActiveBooster globalFly; private long ticks;
    public BoosterManager(AllBooster p, DataManager d, AdminLog l) { plugin=p; data=d; log=l; globalFly = d.loadGlobalFly(); }
    /**
     * Runs every 20 server ticks after a 20-tick delay. Every "seconds" value in this class
     * therefore counts runs of tick.
     */
    public void start() { Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, 20L); }
    public Map<BoosterType, ActiveBooster> get(Player p) { return active.computeIfAbsent(p.getUniqueId(), data::load); }
    public ActiveBooster get(Player p, BoosterType t) { return get(p).get(t); }
    public ActiveBooster globalFly() { return globalFly; }
    /**
     * An empty allowed-worlds list allows every world; otherwise the world name must match an
     * entry, ignoring case.
     */
    public boolean allowed(BoosterType type, World world) { List<String> w = plugin.getConfig().getStringList("boosters."+type+".allowed-worlds"); return w.isEmpty() || w.stream().anyMatch(x -> x.equalsIgnoreCase(world.getName())); }
    /**
     * Checks the same conditions as activate without changing state, and also limits level to
     * 1..3. Holders of allbooster.reload bypass the world check. A missing duration or value
     * defaults to -1 and is rejected. FLY is always accepted because it stacks onto the global
     * timer. A personal booster is accepted when none is active or the new level is equal or
     * higher, so with level 2 active, level 1 is refused and level 3 is accepted.
     */
    public boolean canActivate(Player p, BoosterType t, int level) { if (level <1 || level >3) return false; if (!allowed(t, p.getWorld()) && !plugin.permissions().hasAccess(p, "allbooster.reload")) return false; int dur=plugin.getConfig().getInt("boosters."+t+".levels."+level+".duration-seconds",-1), value=plugin.getConfig().getInt("boosters."+t+".levels."+level+".value",-1); if (dur<=0 || value<=0) return false; if (t==BoosterType.FLY) return true; ActiveBooster old=get(p).get(t); return old==null || old.level()<=level; }
    /**
     * Extending a running global flight adds the new duration and keeps the higher level. For
     * example, 30s left at level 1 plus level 2 for 60s gives 90s at level 2, whose value is read
     * from the level-2 config or else falls back to the larger of the two values.
     */
    public boolean activate(Player p, BoosterType t, int level) { if (!allowed(t, p.getWorld()) && !plugin.permissions().hasAccess(p, "allbooster.reload")) return false; int dur=plugin.getConfig().getInt("boosters."+t+".levels."+level+".duration-seconds",-1), value=plugin.getConfig().getInt("boosters."+t+".levels."+level+".value",-1); if (dur<=0 || value<=0) return false; if (t==BoosterType.FLY) { if (globalFly!=null && !globalFly.expired()) { long newRemaining=globalFly.remainingSeconds()+dur; int newLevel=Math.max(globalFly.level(), level); int newValue=plugin.getConfig().getInt("boosters.FLY.levels."+newLevel+".value", Math.max(globalFly.value(), value)); globalFly=new ActiveBooster(t,newLevel,newValue,newRemaining); } else globalFly=new ActiveBooster(t,level,value,dur); data.saveGlobalFly(globalFly); applyFlyToAll(); log.event("activate","activate-global", Map.of("player",p.getName(),"booster",plugin.lang().raw("booster-names.fly"),"level",String.valueOf(level))); return true; }
        // At the same level, time is added to the running booster. A lower level is refused. A
        // higher level, or no booster, replaces the entry with a fresh timer and discards the old
        // booster's remaining time.
        Map<BoosterType, ActiveBooster> map=get(p); ActiveBooster old=map.get(t); if (old!=null && old.level()==level) old.addSeconds(dur); else if (old!=null && old.level()>level) return false; else map.put(t,new ActiveBooster(t,level,value,dur)); applyEffects(p); data.save(p.getUniqueId(), map); log.event("activate","activate-personal", Map.of("player",p.getName(),"booster",plugin.lang().raw("booster-names."+t.name().toLowerCase()),"level",String.valueOf(level))); return true; }
    /**
     * Loads the data now, but applies effects and the bar on the next server tick.
     */
    public void join(Player p) { get(p); Bukkit.getScheduler().runTask(plugin, () -> { applyEffects(p); updateBossBar(p); }); }
    public void quit(Player p) { data.save(p.getUniqueId(), get(p)); removeBar(p); }
    /**
     * Deferred one tick. A player who had flight before the change has it restored only if flight
     * is still permitted in the new world.
     */
    public void worldChanged(Player p, boolean hadFlight) { Bukkit.getScheduler().runTask(plugin, () -> { applyEffects(p); if (hadFlight && canFly(p)) { p.setAllowFlight(true); p.setFlying(true); } updateBossBar(p); }); }
    public void applyEffects(Player p) {
        // Do not disable a flight permission that already belongs to Essentials or another plugin.
        // The plugin only removes flight it granted itself when every booster has expired.
        boolean essentialsFly = isEssentialsFlyEnabled(p);
        if (canFly(p)) {
            // Flight is recorded as booster-owned only when it was off and Essentials fly is not
            // on, so flight enabled by something else is never revoked on expiry.
            if (!p.getAllowFlight() && !essentialsFly) flyGrantedByBooster.add(p.getUniqueId());
            p.setAllowFlight(true);
        }
        else if (essentialsFly) {
            // Essentials owns the flight state now, so keep flight allowed.
            flyGrantedByBooster.remove(p.getUniqueId());
            // Dropping the record means a later expiry will not take this flight away.
            p.setAllowFlight(true);
        }
        else removeBoosterFlight(p);

        // Haste is refreshed every tick with a short duration; short-lived haste is removed once the booster ends.
        ActiveBooster br = get(p, BoosterType.BREAK);
        if (br != null && !br.expired() && allowed(BoosterType.BREAK, p.getWorld())) {
            // Haste lasts 80 ticks and is re-applied every second, so it does not lapse while the
            // booster runs. The amplifier is value minus one, so value 1 gives Haste I, and the
            // effect is ambient, without particles, with its icon shown.
            p.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 80, Math.max(0, br.value()-1), true, false, true));
        } else {
            PotionEffect e = p.getPotionEffect(PotionEffectType.HASTE);
            // Only haste with at most 100 ticks left is removed, so longer haste from other
            // sources survives.
            if (e != null && e.getDuration() <= 100) p.removePotionEffect(PotionEffectType.HASTE);
        }
    }
    private void removeBoosterFlight(Player p) {
        // If this plugin did not grant the current flight state, do not touch it.
        // This protects Essentials /fly and other fly plugins from being disabled.
        if (!flyGrantedByBooster.remove(p.getUniqueId())) return;

        // Creative and spectator players keep flight, but the record is still cleared.
        if (p.getGameMode()!=GameMode.CREATIVE && p.getGameMode()!=GameMode.SPECTATOR) {
            p.setFlying(false);
            p.setAllowFlight(false);
        }
    }
    private boolean isEssentialsFlyEnabled(Player p) {
        Plugin essentials = Bukkit.getPluginManager().getPlugin("Essentials");
        if (essentials == null || !essentials.isEnabled()) return false;
        try {
            // Looks up Essentials' getUser(Player) and then isFlyEnabled by reflection. Any lookup
            // or invocation failure counts as fly being off.
            Object user = essentials.getClass().getMethod("getUser", Player.class).invoke(essentials, p);
            if (user == null) return false;
            Object enabled = user.getClass().getMethod("isFlyEnabled").invoke(user);
            return enabled instanceof Boolean b && b;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
    /**
     * Only the global booster grants flight; personal FLY entries are never consulted here.
     */
    public boolean canFly(Player p) { return globalFly!=null && !globalFly.expired() && (allowed(BoosterType.FLY,p.getWorld()) || plugin.permissions().hasAccess(p,"allbooster.reload")); }
    public void stop(Player p, BoosterType t) { get(p).remove(t); data.save(p.getUniqueId(),get(p)); applyEffects(p); updateBossBar(p); }
    public void stopAll(Player p) { get(p).clear(); data.save(p.getUniqueId(),get(p)); applyEffects(p); updateBossBar(p); }
    public void stopGlobalFly() { globalFly=null; data.saveGlobalFly(null); applyFlyToAll(); }
    /**
     * Saves and removes the bar for each online player, then persists the global flight booster.
     */
    public void shutdown(){ for(Player p:Bukkit.getOnlinePlayers()) quit(p); data.saveGlobalFly(globalFly); }
    /**
     * Order matters. Timers advance before the countdown and expiry checks, expired boosters are
     * announced before removal, and effects are re-applied after removal so haste ends in the same
     * run. With switch-interval-seconds at 4, the bar moves to the next booster every fourth run.
     * Global flight expiry is handled after the player loop: the booster is cleared, announced to
     * every online player, and flight is then removed.
     */
    private void tick() { ticks++; if(globalFly!=null) globalFly.tick(); for(Player p:Bukkit.getOnlinePlayers()){ Map<BoosterType,ActiveBooster> map=get(p); for(Iterator<ActiveBooster> it=map.values().iterator(); it.hasNext();){ ActiveBooster b=it.next(); boolean allowed=allowed(b.type(),p.getWorld()) || plugin.permissions().hasAccess(p,"allbooster.reload"); b.paused(!allowed && plugin.getConfig().getString("world-behaviour","PAUSE").equalsIgnoreCase("PAUSE")); b.tick(); } updateExpiryCountdown(p, map); List<ActiveBooster> expired=map.values().stream().filter(ActiveBooster::expired).toList(); for(ActiveBooster b:expired) showExpired(p,b); map.values().removeIf(ActiveBooster::expired); applyEffects(p); if(ticks % Math.max(1, plugin.getConfig().getInt("bossbar.switch-interval-seconds",4)) == 0) barIndex.merge(p.getUniqueId(),1,Integer::sum); updateBossBar(p); if(ticks%60==0) data.save(p.getUniqueId(),map);} if(globalFly!=null && globalFly.expired()){ActiveBooster expired=globalFly; globalFly=null; for(Player p:Bukkit.getOnlinePlayers()) showExpired(p,expired); applyFlyToAll(); data.saveGlobalFly(null);} }

    private void updateExpiryCountdown(Player p, Map<BoosterType, ActiveBooster> personal) {
        if (!plugin.getConfig().getBoolean("expiry-countdown.enabled", true)) {
            lastCountdownDisplay.remove(p.getUniqueId());
            return;
        }
        // The threshold is at least 1 even if the config is zero or negative.
        int threshold = Math.max(1, plugin.getConfig().getInt("expiry-countdown.seconds", 5));
        List<ActiveBooster> near = new ArrayList<>();
        // Global flight counts only where this player can actually use it. Paused personal
        // boosters are skipped in the loop below.
        if (globalFly != null && !globalFly.expired() && globalFly.remainingSeconds() <= threshold && canFly(p)) near.add(globalFly);
        for(ActiveBooster b : personal.values()) {
            if (!b.expired() && !b.paused() && b.remainingSeconds() <= threshold) near.add(b);
        }
        if (near.isEmpty()) {
            lastCountdownDisplay.remove(p.getUniqueId());
            countdownIndex.remove(p.getUniqueId());
            return;
        }
        // Sorting by type ordinal keeps the rotation stable. With two boosters near expiry,
        // floorMod makes the title alternate between them each second.
        near.sort(Comparator.comparingInt(b -> b.type().ordinal()));
        int index=Math.floorMod(countdownIndex.getOrDefault(p.getUniqueId(),0), near.size());
        ActiveBooster b = near.get(index);
        countdownIndex.put(p.getUniqueId(), index+1);

        String id = b.type().name() + ":" + b.remainingSeconds();
        // The title is sent only when the type or the second changes. For example, "BREAK:3" twice
        // in a row sends nothing the second time.
        if (id.equals(lastCountdownDisplay.get(p.getUniqueId()))) return;
        lastCountdownDisplay.put(p.getUniqueId(), id);
        String name = plugin.lang().raw("booster-names."+b.type().name().toLowerCase(Locale.ROOT));
        plugin.lang().sendTimedTitle(p, "expiry-countdown.title", "expiry-countdown.subtitle", Map.of("seconds", String.valueOf(b.remainingSeconds()), "booster", name, "level", String.valueOf(b.level())), "expiry-countdown");
        playCountdownSound(p, b.remainingSeconds(), threshold);
    }

    private void playCountdownSound(Player p, long remaining, int threshold) {
        if (!plugin.getConfig().getBoolean("expiry-countdown.sound.enabled", true)) return;
        String soundName = plugin.getConfig().getString("expiry-countdown.sound.name", "BLOCK_NOTE_BLOCK_PLING");
        float volume = (float) plugin.getConfig().getDouble("expiry-countdown.sound.volume", 1.0D);
        double start = plugin.getConfig().getDouble("expiry-countdown.sound.pitch-start", 0.8D);
        double step = plugin.getConfig().getDouble("expiry-countdown.sound.pitch-step", 0.1D);
        // Pitch changes by one step for each second elapsed in the countdown, clamped to 0.5..2.0.
        float pitch = (float) Math.max(0.5D, Math.min(2.0D, start + (Math.max(0, threshold - remaining) * step)));
        try {
            p.playSound(p.getLocation(), Sound.valueOf(soundName.toUpperCase(Locale.ROOT)), volume, pitch);
        } catch (IllegalArgumentException ex) {
            // An unknown name logs this warning each time a countdown sound would play.
            plugin.getLogger().warning("Unknown countdown sound in config.yml: " + soundName);
        }
    }

    private void showExpired(Player p, ActiveBooster b) {
        String name = plugin.lang().raw("booster-names."+b.type().name().toLowerCase(Locale.ROOT));
        if(plugin.getConfig().getBoolean("expired.title.enabled",true)) plugin.lang().sendTimedTitle(p,"expired.title","expired.subtitle",Map.of("booster",name,"level",String.valueOf(b.level())),"expired.title");
        if(plugin.getConfig().getBoolean("expired.sound.enabled",true)){String s=plugin.getConfig().getString("expired.sound.name","BLOCK_BEACON_DEACTIVATE"); float volume=(float)plugin.getConfig().getDouble("expired.sound.volume",1); float pitch=(float)plugin.getConfig().getDouble("expired.sound.pitch",1); try{p.playSound(p.getLocation(),Sound.valueOf(s.toUpperCase(Locale.ROOT)),volume,pitch);}catch(IllegalArgumentException e){plugin.getLogger().warning("Unknown expired sound in config.yml: "+s);}} }
    private void applyFlyToAll(){ for(Player p:Bukkit.getOnlinePlayers()) applyEffects(p); }
    /**
     * The bar is hidden when disabled in the config or by the player's own toggle.
     */
    private void updateBossBar(Player p) { if(!plugin.getConfig().getBoolean("bossbar.enabled",true)||!data.bossbar(p.getUniqueId())){removeBar(p); return;}
        // Global flight is listed first, then the player's own boosters. One bar per player is
        // created once and restyled on each update. Progress is the remaining time divided by the
        // configured duration of that level, clamped to 0..1: 45s left of 60 gives 0.75, and a
        // booster extended beyond its duration shows a full bar.
        List<ActiveBooster> visible=new ArrayList<>(); if(globalFly!=null && !globalFly.expired()) visible.add(globalFly); for(ActiveBooster b:get(p).values()) if(!b.expired()) visible.add(b); if(visible.isEmpty()){removeBar(p); return;} int i=Math.floorMod(barIndex.getOrDefault(p.getUniqueId(),0), visible.size()); ActiveBooster b=visible.get(i); BossBar bar=bars.computeIfAbsent(p.getUniqueId(),u->Bukkit.createBossBar("",bossbarColor(b.type()),BarStyle.SOLID)); String boosterName=plugin.lang().raw("booster-names."+b.type().name().toLowerCase()); String coloredBoosterName=bossbarNameGradient(b.type(), boosterName); String title=plugin.lang().raw("bossbar-format").replace("%booster%",coloredBoosterName).replace("%level%",String.valueOf(b.level())).replace("%time%",format(b.remainingSeconds())).replace("%value%",String.valueOf(b.value())); bar.setColor(bossbarColor(b.type())); bar.setTitle(ColorUtil.bukkit(title)); int max=plugin.getConfig().getInt("boosters."+b.type()+".levels."+b.level()+".duration-seconds",1); bar.setProgress(Math.max(0, Math.min(1, b.remainingSeconds()/(double)Math.max(1,max)))); if(!bar.getPlayers().contains(p)) bar.addPlayer(p); bar.setVisible(true); }
    private String bossbarNameGradient(BoosterType type, String name){ BoosterDefinition def=plugin.registry().definition(type); String start=plugin.getConfig().getString("boosters."+type+".gui-gradient-start", def.gradientStart()); String end=plugin.getConfig().getString("boosters."+type+".gui-gradient-end", def.gradientEnd()); return ColorUtil.gradient(name, start, end, true); }
    /**
     * An invalid configured colour falls back to the definition's default.
     */
    private BarColor bossbarColor(BoosterType type){ BoosterDefinition def=plugin.registry().definition(type); String configured=plugin.getConfig().getString("boosters."+type+".bossbar-color", def.bossbarColor().name()); try { return BarColor.valueOf(configured.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return def.bossbarColor(); } }
    private void removeBar(Player p){ BossBar b=bars.remove(p.getUniqueId()); if(b!=null)b.removeAll(); }
    /**
     * Flips the stored preference and immediately shows or hides the bar.
     */
    public boolean toggleBossbar(Player p){ boolean next=!data.bossbar(p.getUniqueId()); data.bossbar(p.getUniqueId(),next); updateBossBar(p); return next; }
    /**
     * 125 seconds gives "02:05". Minutes are not capped at 59, so 3700 gives "61:40".
     */
    private static String format(long sec){return String.format("%02d:%02d",sec/60,sec%60);}
}
