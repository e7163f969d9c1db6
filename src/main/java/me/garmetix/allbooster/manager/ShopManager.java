/*
 * Runs the Vault-backed booster shop as two chest menus: open shows one icon per registered
 * booster type, openLevels shows that type's three levels and a back arrow, and click routes every
 * click made while either menu is open. Each clickable icon carries an action string under
 * actionKey ("CATEGORY:<TYPE>", "BUY:<TYPE>:<level>" or "BACK"), and click dispatches on that
 * string rather than on the slot. Both menus check available first, so a disabled shop or missing
 * economy stops before anything opens. A purchase withdraws the price, records it, hands over a
 * fresh booster item and logs the event.
 */
package me.garmetix.allbooster.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.garmetix.allbooster.AllBooster;
import me.garmetix.allbooster.booster.BoosterType;
import me.garmetix.allbooster.registry.BoosterDefinition;
import me.garmetix.allbooster.util.ColorUtil;

import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Economy shop. Purchases deposit a new activatable booster item directly
 * into the buyer's inventory.
 */
public final class ShopManager implements Listener {

    /**
     * Both menus start as three 9-slot rows; only the overview can grow past this.
     */
    private static final int OVERVIEW_SIZE = 27;
    private static final int LEVEL_SIZE = 27;
    /**
     * The first five overview icons sit in the second row around the centre; later ones continue
     * from slot 28 through overviewSlot.
     */
    private static final int[] BASE_OVERVIEW_SLOTS = {10, 11, 13, 15, 16};
    /**
     * Indexed by level - 1, so levels 1, 2 and 3 land in slots 11, 13 and 15.
     */
    private static final int[] LEVEL_SLOTS = {11, 13, 15};

    private final AllBooster plugin;
    private final Economy economy;
    private final NamespacedKey actionKey;

    public ShopManager(AllBooster plugin, Economy economy) {
        this.plugin = plugin;
        this.economy = economy;
        // This one key tags every clickable shop icon; panes and other items without it are
        // ignored by click.
        this.actionKey = new NamespacedKey(plugin, "shop_action");
    }

    /** Opens the category overview. */
    public void open(Player player) {
        // Returns before building anything, and available has already told the player why.
        if (!available(player)) return;

        OverviewHolder holder = new OverviewHolder();
        Inventory inventory = Bukkit.createInventory(holder, OVERVIEW_SIZE,
                ColorUtil.bukkit(plugin.lang().raw("shop-overview-title")));
        holder.inventory = inventory;

        List<BoosterType> types = plugin.registry().types();
        // Rows up to the last type's slot plus one spare row, never below 27. Example: 13 types put
        // the last one in slot 37, giving (37 / 9 + 2) * 9 = 54 slots, so the 27-slot inventory is
        // replaced by a 54-slot one with a fresh holder.
        int required = Math.max(OVERVIEW_SIZE, (overviewSlot(types.size() - 1) / 9 + 2) * 9);
        if (inventory.getSize() != required) {
            holder = new OverviewHolder();
            inventory = Bukkit.createInventory(holder, required,
                    ColorUtil.bukkit(plugin.lang().raw("shop-overview-title")));
            holder.inventory = inventory;
        }

        for (int i = 0; i < types.size(); i++) {
            BoosterType type = types.get(i);
            // The type's booster item supplies the icon's material, then its name and lore are
            // overwritten below.
            ItemStack item = plugin.items().create(type, 1, 1);
            ItemMeta meta = item.getItemMeta();
            BoosterDefinition definition = plugin.registry().definition(type);
            // A per-type config value overrides the gradient; without one the registry
            // definition's colours are used.
            String start = plugin.getConfig().getString("boosters." + type + ".gui-gradient-start",
                    definition.gradientStart());
            String end = plugin.getConfig().getString("boosters." + type + ".gui-gradient-end",
                    definition.gradientEnd());
            meta.displayName(ColorUtil.component(ColorUtil.gradient(display(type), start, end, true)));
            List<Component> lore = new ArrayList<>();
            lore.add(ColorUtil.component(plugin.lang().raw("shop-category-lore-1")));
            lore.add(ColorUtil.component(plugin.lang().raw("shop-category-lore-2")));
            meta.lore(lore);
            // Read back by click, which resolves the name after "CATEGORY:" through the registry
            // before opening the level menu.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "CATEGORY:" + type.name());
            item.setItemMeta(meta);
            inventory.setItem(overviewSlot(i), item);
        }
        // Runs after the icons are placed, because fill only covers slots that are still empty.
        fill(inventory);
        player.openInventory(inventory);
    }

    public void openLevels(Player player, BoosterType type) {
        if (!available(player)) return;
        LevelHolder holder = new LevelHolder(type);
        String title = plugin.lang().raw("shop-level-title").replace("%booster%", display(type));
        Inventory inventory = Bukkit.createInventory(holder, LEVEL_SIZE, ColorUtil.bukkit(title));
        holder.inventory = inventory;

        for (int level = 1; level <= 3; level++) {
            ItemStack item = plugin.items().create(type, level, 1);
            ItemMeta meta = item.getItemMeta();
            // A level with no configured price defaults to 0 and is shown and sold at that price.
            double price = plugin.getConfig().getDouble("boosters." + type + ".levels." + level + ".price", 0);
            // The item's own lore is copied into a mutable list, or an empty one when there is
            // none, so the price lines can be appended.
            List<Component> lore = new ArrayList<>(meta.lore() == null ? List.of() : meta.lore());
            lore.add(Component.empty());
            lore.add(ColorUtil.component(plugin.lang().raw("shop-price").replace("%price%", economy.format(price))));
            lore.add(ColorUtil.component(plugin.lang().raw("shop-click-buy")));
            meta.lore(lore);
            // For example "BUY:SPEED:2"; click splits this on ':' to recover the type name and
            // level.
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "BUY:" + type.name() + ":" + level);
            item.setItemMeta(meta);
            inventory.setItem(LEVEL_SLOTS[level - 1], item);
        }

        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta meta = back.getItemMeta();
        meta.displayName(ColorUtil.component(plugin.lang().raw("shop-back-name")));
        meta.lore(List.of(ColorUtil.component(plugin.lang().raw("shop-back-lore"))));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "BACK");
        back.setItemMeta(meta);
        // Slot 22 is the centre of the bottom row, below the three level icons.
        inventory.setItem(22, back);
        fill(inventory);
        player.openInventory(inventory);
    }

    /**
     * The shop switch is checked before the economy, so a disabled shop reports "shop-disabled"
     * even when Vault is missing.
     */
    private boolean available(Player player) {
        if (!plugin.getConfig().getBoolean("shop.enabled", true)) {
            plugin.lang().send(player, "shop-disabled");
            return false;
        }
        if (economy == null) {
            plugin.lang().send(player, "no-vault");
            return false;
        }
        return true;
    }

    /**
     * Cancels every click while a shop menu is the top inventory, including clicks in the player's
     * own inventory below it, so nothing can be taken out or put in.
     */
    @EventHandler
    public void click(InventoryClickEvent event) {
        // The private ShopHolder marker matches both menu holders and nothing else, which keeps
        // this listener out of every other inventory.
        if (!(event.getInventory().getHolder() instanceof ShopHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;
        String action = clicked.getItemMeta().getPersistentDataContainer()
                .get(actionKey, PersistentDataType.STRING);
        if (action == null) return;

        // Returning to the overview rebuilds it from scratch rather than reusing an earlier
        // inventory.
        if (action.equals("BACK")) {
            open(player);
            return;
        }
        if (action.startsWith("CATEGORY:")) {
            BoosterType type = plugin.registry().resolve(action.substring("CATEGORY:".length()));
            if (type != null) openLevels(player, type);
            return;
        }
        if (!action.startsWith("BUY:")) return;

        String[] parts = action.split(":");
        BoosterType type = plugin.registry().resolve(parts[1]);
        int level = Integer.parseInt(parts[2]);
        if (type == null) return;

        // The price is read from config again at click time, so the charge follows the current
        // config rather than the figure printed in the lore.
        double price = plugin.getConfig().getDouble("boosters." + type + ".levels." + level + ".price", 0);
        // The free-slot check runs before any money moves, so a buyer with a full inventory is
        // never charged.
        if (player.getInventory().firstEmpty() < 0) {
            plugin.lang().send(player, "full-inventory");
            return;
        }
        if (!economy.has(player, price)) {
            plugin.lang().send(player, "not-enough-money");
            return;
        }
        // Money is withdrawn before the item is added; the earlier firstEmpty check ensures there
        // is a slot for it.
        economy.withdrawPlayer(player, price);
        plugin.data().recordShopPurchase(type, price);
        player.getInventory().addItem(plugin.items().create(type, level, 1));
        plugin.lang().send(player, "purchased", Map.of("price", economy.format(price),
                "booster", display(type), "level", String.valueOf(level)));
        plugin.log().event("shop", "shop", Map.of("player", player.getName(), "amount", "1",
            "booster", display(type), "level", String.valueOf(level), "price", economy.format(price)));
    }

    /**
     * Indexes past the first five fill the third row's inner seven slots, then skip two slots per
     * seven. Example: index 11 gives extra 6 and slot 34; index 12 gives extra 7 and 28 + 7 + 2 =
     * 37.
     */
    private int overviewSlot(int index) {
        if (index < BASE_OVERVIEW_SLOTS.length) return BASE_OVERVIEW_SLOTS[index];
        int extra = index - BASE_OVERVIEW_SLOTS.length;
        return 28 + extra + (extra / 7) * 2;
    }

    /**
     * Uses one unnamed grey pane for every filler slot, and can be switched off with
     * shop.fill-empty-slots.
     */
    private void fill(Inventory inventory) {
        if (!plugin.getConfig().getBoolean("shop.fill-empty-slots", true)) return;
        ItemStack pane = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = pane.getItemMeta();
        meta.displayName(Component.empty());
        pane.setItemMeta(meta);
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) == null) inventory.setItem(slot, pane);
        }
    }

    /**
     * Without an economy the amount is printed with two decimals and a US locale, so 3.5 becomes
     * "3.50".
     */
    public String formatMoney(double amount) {
        return economy == null ? String.format(Locale.US, "%.2f", amount) : economy.format(amount);
    }

    /**
     * Looks up the localised name under the lower-cased enum name, for example FLY reads
     * "booster-names.fly".
     */
    private String display(BoosterType type) {
        return plugin.lang().raw("booster-names." + type.name().toLowerCase());
    }

    /**
     * Shared marker that lets click recognise both shop menus with a single instanceof.
     */
    private interface ShopHolder extends InventoryHolder {}

    /**
     * The inventory is set right after creation because createInventory needs the holder first.
     */
    private static final class OverviewHolder implements ShopHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static final class LevelHolder implements ShopHolder {
        private final BoosterType type;
        private Inventory inventory;

        private LevelHolder(BoosterType type) {
            this.type = type;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
