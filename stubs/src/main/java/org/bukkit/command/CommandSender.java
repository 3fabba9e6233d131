// Stand-in for the Bukkit API: only what IPLock calls.
package org.bukkit.command;

public interface CommandSender
{
	void sendMessage(String message);
}
