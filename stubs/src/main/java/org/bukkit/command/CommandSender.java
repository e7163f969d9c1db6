// Stand-in for the Paper server: whoever runs a command; an Adventure audience, as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
