package me.garmetix.allbooster.command;

import me.garmetix.allbooster.AllBooster;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /bonusbooster: a player claims the bonus booster. Other senders get nothing, like the
 * player-only subcommands of /booster.
 */
public final class BonusBoosterCommand implements CommandExecutor {
    private final AllBooster plugin;

    public BonusBoosterCommand(AllBooster plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player player) {
            plugin.bonus().claim(player);
        }
        // Returns true for every sender, so the server never answers with the command's usage
        // line, even when a non-player sent it.
        return true;
    }
}
