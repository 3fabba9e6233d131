// Stand-in for the Bukkit API: only what IPLock calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender
{
	String getName();

	InetSocketAddress getAddress();

	boolean hasPermission(String permission);

	void kickPlayer(String message);

	boolean isOnline();

	Location getLocation();

	boolean teleport(Location location);
}
