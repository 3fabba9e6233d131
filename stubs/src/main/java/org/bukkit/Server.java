// Stand-in for the Bukkit host, not a Minecraft server: a small console server. It reads plugin.yml
// from the class path, creates and enables its main class, then takes the console lines that
// README.md lists from standard input. What the plug-in sends is printed as "[RECEIVER] text".
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, ConsolePlayer> players = new HashMap<>();
	private final CommandSender console = message -> print("console", message);
	private final PrintStream out;
	private Map<String, Map<String, Object>> commands;
	private JavaPlugin plugin;

	public Server(PrintStream out)
	{
		this.out = out;
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server(System.out);
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop"))
		{
			try
			{
				server.line(line);
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
		server.stop();
		System.exit(0);
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	@SuppressWarnings("unchecked")
	public void enable() throws Exception
	{
		Map<String, Object> yml = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		commands = (Map<String, Map<String, Object>>) yml.get("commands");
		plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
		plugin.setServer(this);
		plugin.onEnable();
	}

	/** Disables the plug-in; the players are let go as the server goes down. */
	public void stop()
	{
		plugin.onDisable();
		players.values().forEach(player -> player.online = false);
	}

	public void line(String line) throws Exception
	{
		String[] w = line.trim().split("\\s+");
		if (w[0].equals("join") && w.length >= 3)
		{
			quit(w[1]);
			ConsolePlayer player = new ConsolePlayer(w[1], InetAddress.getByName(w[2]), Arrays.asList(w).subList(3, w.length));
			players.put(w[1], player);
			out.println(w[1] + " joined from " + w[2]);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		}
		else if (w[0].equals("move") && w.length == 5 && players.containsKey(w[1]))
		{
			players.get(w[1]).location = new Location(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
		}
		else if (w[0].equals("quit") && w.length == 2)
		{
			quit(w[1]);
		}
		else if (w[0].startsWith("/"))
		{
			command(console, w, 0);
		}
		else if (w.length >= 2 && w[1].startsWith("/") && players.containsKey(w[0]))
		{
			command(players.get(w[0]), w, 1);
		}
		else
		{
			out.println("Lines: join NAME ADDRESS [PERMISSION...] | move NAME X Y Z | quit NAME | NAME /LABEL ARGS... | /LABEL ARGS... | stop");
		}
	}

	private void command(CommandSender sender, String[] w, int at)
	{
		String label = w[at].substring(1);
		Map<String, Object> command = commands.get(label);
		if (command == null)
		{
			sender.sendMessage("Unknown command. Type \"/help\" for help.");
		}
		else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(w, at + 1, w.length)))
		{
			sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
		}
	}

	private void quit(String name)
	{
		ConsolePlayer player = players.remove(name);
		if (player != null)
		{
			player.online = false;
			out.println(name + " left");
		}
	}

	private void print(String receiver, String message)
	{
		out.println("[" + receiver + "] " + message.replaceAll("\u00a7.", ""));
	}

	/**
	 * A player on the console; once he has left, he still answers isOnline and his last location,
	 * and every other call on him throws IllegalStateException.
	 */
	private class ConsolePlayer implements Player
	{
		final String name;
		final InetSocketAddress address;
		final List<String> permissions;
		volatile Location location = new Location(0, 64, 0);
		volatile boolean online = true;

		ConsolePlayer(String name, InetAddress address, List<String> permissions)
		{
			this.name = name;
			// The port is always 0 here, whereas Bukkit reports the port of the player's
			// connection.
			this.address = new InetSocketAddress(address, 0);
			this.permissions = permissions;
		}

		private void check()
		{
			if (!online)
			{
				throw new IllegalStateException(name + " has left");
			}
		}

		/**
		 * Bukkit still returns the name of a player who has left, but this stub throws.
		 */
		@Override
		public String getName()
		{
			check();
			return name;
		}

		@Override
		public InetSocketAddress getAddress()
		{
			check();
			return address;
		}

		@Override
		public boolean hasPermission(String permission)
		{
			check();
			return permissions.contains(permission);
		}

		@Override
		public void sendMessage(String message)
		{
			check();
			print(name, message);
		}

		@Override
		public void kickPlayer(String message)
		{
			check();
			print(name, "kicked: " + message);
			quit(name);
		}

		@Override
		public boolean isOnline()
		{
			return online;
		}

		@Override
		public Location getLocation()
		{
			return location;
		}

		@Override
		public boolean teleport(Location location)
		{
			check();
			this.location = location;
			print(name, "teleported to " + location);
			return true;
		}
	}
}
