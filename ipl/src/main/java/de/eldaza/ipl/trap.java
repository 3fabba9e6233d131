/*
 * Freezes a player in place on its own thread. After a one-second pause it records the player's
 * position, then every 250 ms while the player is online it teleports them back and sends a
 * registration notice if they have moved. Any exception ends the loop.
 */
package de.eldaza.ipl;

import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class trap implements Runnable
{
	Player player;
	Logger log;

	public trap(Player player, Logger logger)
	{
		this.player = player;
		log = logger;
	}

	@Override
	public void run()
	{
		log.info("JOINED");
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		Location loc = player.getLocation();
		while (player.isOnline())
		{
			log.info("IN");
			try
			{
				// Only x, y and z are compared, so turning the head alone does not trigger a
				// teleport.
				if (loc.getX() == player.getLocation().getX() && loc.getY() == player.getLocation().getY() && loc.getZ() == player.getLocation().getZ())
				{
					Thread.sleep(250);
				}
				else
				{
					Thread.sleep(250);
					player.teleport(loc);
					player.sendMessage(ChatColor.RED + "IPL: You're not registered. Please type /register [yourpassword], start the Updater and login aggain");
				}
			}
			catch (Exception e)
			{
				log.info("BREAK");
				break;
			}
		}
	}

}
