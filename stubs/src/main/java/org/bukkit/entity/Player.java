// Stand-in for the Paper server: a player, who keeps flight, game mode, potion effects, world, inventory,
// ender chest and open view, and shows what he is sent.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends LivingEntity implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final UUID uuid;
    public boolean online;
    public boolean played;
    public boolean op;
    public final Set<String> permissions = new HashSet<>();
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(null, 27, Component.text("Ender Chest"));
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private Inventory view;
    private boolean allowFlight;
    private boolean flying;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;

    public Player(String name) {
        super(null, null);
        this.name = name;
        // The offline-mode UUID for this name; online-mode servers use the account's own UUID.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPermission(String node) { return permissions.contains(node) || op; }
    public boolean isOnline() { return online; }

    @Override
    public void sendMessage(Component message) {
        Bukkit.getServer().print("[" + name + "] " + Server.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        Bukkit.getServer().print("[" + name + "] title: " + Server.plain(title.title()) + " | " + Server.plain(title.subtitle()));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print(String.format(Locale.ROOT, "[%s] sound: %s volume %.2f pitch %.2f", name, sound, volume, pitch));
    }

    public void setWorld(World world) { this.world = world; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /**
     * Null until a view is opened; Paper never returns null here, showing the player's own
     * inventory view when nothing else is open.
     */
    public Inventory getOpenInventory() { return view; }

    public void openInventory(Inventory inventory) {
        view = inventory;
        Bukkit.getServer().print("[" + name + "] opens view \"" + Server.plain(inventory.title()) + "\" (" + inventory.getSize() + " slots)");
        inventory.describe("[" + name + "]   ");
    }

    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        if (!allow) flying = false;
    }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean value) { sneaking = value; }

    public GameMode getGameMode() { return gameMode; }
    /** Creative and spectator grant flight; the other modes take it. */
    public void setGameMode(GameMode mode) {
        gameMode = mode;
        setAllowFlight(mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR);
    }

    public boolean addPotionEffect(PotionEffect effect) {
        // Replaces any effect of the same type; Paper keeps the stronger or longer one.
        effects.put(effect.getType(), effect);
        return true;
    }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    /**
     * A live view of the map, where Paper returns a copy.
     */
    public Collection<PotionEffect> getActivePotionEffects() { return effects.values(); }

    /** One game tick: effect durations count down and run out. */
    public void tick() {
        effects.replaceAll((type, effect) -> new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier(), false, false, true));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }

    public void giveExp(int amount) {
        // Only prints the amount; Paper adds it to the player's experience.
        Bukkit.getServer().print("[" + name + "] experience: +" + amount);
    }
}
