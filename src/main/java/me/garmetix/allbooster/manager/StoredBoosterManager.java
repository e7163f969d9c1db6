/*
 * Shows, counts and spends boosters that players keep as stored numbers in plugin.data() instead
 * of as items. openOverview shows up to five types with their per-level counts; clicking one opens
 * openType with levels 1 to 3, and clicking a level there calls activateStored. Each menu's holder
 * carries the target player's id and name and a readOnly flag, so one player can browse another's
 * storage, and onClick reads these back to open the next menu or to refuse activation.
 * activateStored and activateAll check counts and plugin.manager().canActivate before activating,
 * take one stored booster per activation and then show titles and log.
 */
package me.garmetix.allbooster.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.util.ColorUtil;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Menu and activation logic for stored boosters. Activating takes one from
 * the stored amount; no physical booster item is consumed.
 */
public final class StoredBoosterManager implements Listener {

    /**
     * Level menu positions, indexed by level - 1.
     */
    private static final int[] LEVEL_SLOTS = {11, 13, 15};
    /**
     * Overview positions in registry order; onClick maps the same raw slots back to indexes 0 to
     * 4.
     */
    private static final int[] BOOSTER_SLOTS = {10, 11, 13, 15, 16};

    private final AllBooster plugin;

    public StoredBoosterManager(AllBooster plugin) {
        this.plugin = plugin;
    }

    /**
     * Counts are kept per player, type and level; the three methods below only forward to the data
     * store.
     */
    public int get(UUID playerId, BoosterType type, int level) {
        return plugin.data().stored(playerId, type, level);
    }

    public void add(UUID playerId, String name, BoosterType type, int level, int amount) {
        plugin.data().addStored(playerId, name, type, level, amount);
    }

    public boolean take(UUID playerId, BoosterType type, int level, int amount) {
        return plugin.data().takeStored(playerId, type, level, amount);
    }

    /**
     * The viewer is who sees the menu and the target is whose counts are shown; readOnly is passed
     * on to the level menu.
     */
    public void openOverview(Player viewer, UUID targetId, String targetName, boolean readOnly) {
        OverviewHolder holder = new OverviewHolder(targetId, targetName, readOnly);
        String title = plugin.lang().raw("stored.overview-title").replace("%player%", targetName);
        Inventory inventory = Bukkit.createInventory(holder, 27, ColorUtil.component(title));
        holder.inventory = inventory;

        int index = 0;
        for (BoosterType type : plugin.registry().types()) {
            // Only five positions exist, so registry types past the fifth are left out of this
            // menu.
            if (index >= BOOSTER_SLOTS.length) break;
            inventory.setItem(BOOSTER_SLOTS[index++], overviewItem(targetId, type));
        }
        viewer.openInventory(inventory);
    }

    public void openType(Player viewer, UUID targetId, String targetName, BoosterType type, boolean readOnly) {
        TypeHolder holder = new TypeHolder(targetId, targetName, type, readOnly);
        String title = plugin.lang().raw("stored.type-title")
                .replace("%booster%", display(type))
                .replace("%player%", targetName);
        Inventory inventory = Bukkit.createInventory(holder, 27, ColorUtil.component(title));
        holder.inventory = inventory;
        for (int level = 1; level <= 3; level++) {
            inventory.setItem(LEVEL_SLOTS[level - 1], levelItem(targetId, type, level, readOnly));
        }
        viewer.openInventory(inventory);
    }

    /**
     * The icon's lore lists the stored amount for each of the three levels.
     */
    private ItemStack overviewItem(UUID playerId, BoosterType type) {
        ItemStack item = plugin.items().create(type, 1, 1);
        ItemMeta meta = item.getItemMeta();
        int level1 = get(playerId, type, 1);
        int level2 = get(playerId, type, 2);
        int level3 = get(playerId, type, 3);
        meta.displayName(ColorUtil.component("&f&l" + display(type)));
        meta.lore(List.of(
                ColorUtil.component(plugin.lang().raw("stored.level-line")
                        .replace("%level%", "1").replace("%amount%", String.valueOf(level1))),
                ColorUtil.component(plugin.lang().raw("stored.level-line")
                        .replace("%level%", "2").replace("%amount%", String.valueOf(level2))),
                ColorUtil.component(plugin.lang().raw("stored.level-line")
                        .replace("%level%", "3").replace("%amount%", String.valueOf(level3))),
                ColorUtil.component(plugin.lang().raw("stored.click-open"))));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack levelItem(UUID playerId, BoosterType type, int level, boolean readOnly) {
        int amount = get(playerId, type, level);
        // The stack size only suggests the amount and is kept between 1 and 64. Example: 0 stored
        // shows one item, 100 stored shows 64; the exact count goes in the lore.
        ItemStack item = plugin.items().create(type, level, Math.max(1, Math.min(64, amount)));
        ItemMeta meta = item.getItemMeta();
        List<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
        lore.add(Component.empty());
        lore.add(ColorUtil.component(plugin.lang().raw("stored.available")
                .replace("%amount%", String.valueOf(amount))));
        lore.add(ColorUtil.component(readOnly ? plugin.lang().raw("stored.read-only")
                : plugin.lang().raw("stored.click-activate")));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // This handler shares InventoryClickEvent with other listeners, so it leaves any inventory
        // not opened by this class untouched.
        if (!(event.getWhoClicked() instanceof Player viewer)) return;
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof OverviewHolder) && !(holder instanceof TypeHolder)) return;
        // All clicks are cancelled while either menu is on top; clicks in the player's own
        // inventory then stop here without further action.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getInventory()) return;

        if (holder instanceof OverviewHolder overview) {
            // A raw slot without a type, or a position past the end of the registry, yields null
            // and the click does nothing.
            BoosterType type = switch (event.getRawSlot()) {
                case 10 -> typeAt(0);
                case 11 -> typeAt(1);
                case 13 -> typeAt(2);
                case 15 -> typeAt(3);
                case 16 -> typeAt(4);
                default -> null;
            };
            // The target and readOnly flag are carried into the level menu unchanged.
            if (type != null) openType(viewer, overview.targetId, overview.targetName, type, overview.readOnly);
            return;
        }

        TypeHolder typeHolder = (TypeHolder) holder;
        // In a read-only menu the click is cancelled and nothing is activated.
        if (typeHolder.readOnly) return;
        int level = switch (event.getRawSlot()) {
            case 11 -> 1;
            case 13 -> 2;
            case 15 -> 3;
            default -> 0;
        };
        if (level == 0) return;
        // Activation draws on the clicking player's own storage, and on success the menu is
        // rebuilt for that player so the new count shows.
        if (activateStored(viewer, typeHolder.type, level)) {
            openType(viewer, viewer.getUniqueId(), viewer.getName(), typeHolder.type, false);
        }
    }

    /**
     * Checks run in order: stored count, then canActivate, then the activation itself. One booster
     * is taken only after activate returns true, so a refused or failed activation costs nothing.
     */
    public boolean activateStored(Player player, BoosterType type, int level) {
        if (get(player.getUniqueId(), type, level) < 1) {
            plugin.lang().send(player, "stored.none", Map.of("booster", display(type),
                    "level", String.valueOf(level), "command", "/booster " + type.name().toLowerCase()));
            return false;
        }
        if (!plugin.manager().canActivate(player, type, level)) {
            plugin.lang().send(player, "stored.cannot-activate");
            return false;
        }
        if (!plugin.manager().activate(player, type, level)) return false;
        take(player.getUniqueId(), type, level, 1);
        showActivationTitle(player, type, level);
        plugin.log().event("activate", "stored-activate", Map.of("player", player.getName(),
                "booster", display(type), "level", String.valueOf(level)));
        return true;
    }

    /**
     * Works in three passes so that nothing is spent unless every type can go. The first lists
     * every type with none stored at this level, the second requires canActivate for all of them,
     * and only the third activates and takes one of each.
     */
    public boolean activateAll(Player player, int level) {
        List<BoosterType> missing = new ArrayList<>();
        for (BoosterType type : plugin.registry().types()) {
            if (get(player.getUniqueId(), type, level) < 1) missing.add(type);
        }
        if (!missing.isEmpty()) {
            // Every missing type is named at once, for example two missing types give "Fly, Speed"
            // in the message.
            String names = String.join(", ", missing.stream().map(this::display).toList());
            plugin.lang().send(player, "stored.all-missing", Map.of("level", String.valueOf(level), "boosters", names));
            return false;
        }
        for (BoosterType type : plugin.registry().types()) {
            if (!plugin.manager().canActivate(player, type, level)) {
                plugin.lang().send(player, "stored.cannot-activate");
                return false;
            }
        }
        for (BoosterType type : plugin.registry().types()) {
            plugin.manager().activate(player, type, level);
            take(player.getUniqueId(), type, level, 1);
            showActivationTitle(player, type, level);
        }
        plugin.lang().send(player, "stored.all-activated", Map.of("level", String.valueOf(level)));
        plugin.log().event("activate", "stored-activate-all", Map.of("player", player.getName(), "level", String.valueOf(level)));
        return true;
    }

    /**
     * FLY shows a global title to every online player; all other types show a personal title to
     * the activator only.
     */
    public void showActivationTitle(Player activator, BoosterType type, int level) {
        Map<String, String> values = Map.of("player", activator.getName(), "booster", display(type), "level", String.valueOf(level));
        if (type == BoosterType.FLY) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                plugin.lang().sendTitle(online, "activation-title.global-title", "activation-title.global-subtitle", values);
            }
        } else {
            plugin.lang().sendTitle(activator, "activation-title.personal-title", "activation-title.personal-subtitle", values);
        }
    }

    /**
     * Returns null for any index outside the current type list, which onClick treats as an empty
     * slot.
     */
    private BoosterType typeAt(int index) {
        List<BoosterType> types = plugin.registry().types();
        return index >= 0 && index < types.size() ? types.get(index) : null;
    }

    private String display(BoosterType type) {
        return plugin.lang().raw("booster-names." + type.name().toLowerCase());
    }

    /**
     * Carries the viewer-independent context of the overview so a click can open the matching
     * level menu.
     */
    private static final class OverviewHolder implements InventoryHolder {
        private final UUID targetId;
        private final String targetName;
        private final boolean readOnly;
        private Inventory inventory;

        private OverviewHolder(UUID targetId, String targetName, boolean readOnly) {
            this.targetId = targetId;
            this.targetName = targetName;
            this.readOnly = readOnly;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Also records the type, so a level click knows which booster to activate.
     */
    private static final class TypeHolder implements InventoryHolder {
        private final UUID targetId;
        private final String targetName;
        private final BoosterType type;
        private final boolean readOnly;
        private Inventory inventory;

        private TypeHolder(UUID targetId, String targetName, BoosterType type, boolean readOnly) {
            this.targetId = targetId;
            this.targetName = targetName;
            this.type = type;
            this.readOnly = readOnly;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
