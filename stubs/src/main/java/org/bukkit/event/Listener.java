// Stand-in for the Bukkit API: only what IPLock calls.
package org.bukkit.event;

public interface Listener
{
}
