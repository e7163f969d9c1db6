// Stand-in for Vault: the "Vault" plugin, offering an in-memory economy as the Economy service.
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Real Vault has no economy of its own and relays to another plugin's provider; here the Vault
 * plugin is the provider, with balances kept only in memory.
 */
public final class Vault implements Plugin, Economy {
    /** Balances by player id; a player with none has 0. */
    public final Map<UUID, Double> balances = new HashMap<>();
    private final Server server;

    public Vault(Server server) { this.server = server; }

    @Override public String getName() { return "Vault"; }
    @Override public boolean isEnabled() { return true; }
    @Override public Logger getLogger() { return Logger.getLogger("Vault"); }
    @Override public File getDataFolder() { return new File(server.folder, "plugins/Vault"); }
    @Override public PluginDescriptionFile getDescription() { return new PluginDescriptionFile("Vault", "1.7", "standin.Vault"); }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balances.getOrDefault(player.getUniqueId(), 0.0) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = balances.getOrDefault(player.getUniqueId(), 0.0);
        if (amount < 0 || balance < amount) return new EconomyResponse(0, balance, false);
        balances.put(player.getUniqueId(), balance - amount);
        server.print("[Vault] " + player.getName() + " pays " + format(amount) + ", balance " + format(balance - amount));
        return new EconomyResponse(amount, balance - amount, true);
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.US, "%.2f$", amount);
    }
}
