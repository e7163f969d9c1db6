// Stand-in for the Paper server: an event whose outcome a listener may cancel.
package org.bukkit.event;

public abstract class Cancellable extends Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
