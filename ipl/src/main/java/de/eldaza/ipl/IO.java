package de.eldaza.ipl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;

// The plain text files in plugins/IPLock/ under the server's working directory.
public class IO
{
	static final Path folder = Path.of("plugins", "IPLock");
	static final Path players = folder.resolve("players.txt");
	static final Path settings = folder.resolve("settings.txt");
	static final Path admins = folder.resolve("admins.txt");
	static final Path messages = folder.resolve("messages.txt");

	// Creates the folder and each missing file with its default; existing files stay as they are.
	public static void checkConfig()
	{
		try
		{
			Files.createDirectories(folder);
			create(players, "");
			create(settings, "kickUnlisted:false\n");
			create(admins, "");
			create(messages, "admin:Welcome back, admin\nsuccess:Your address is confirmed\nkick:This name is locked to another address\n");
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private static void create(Path file, String text) throws IOException
	{
		if (!Files.exists(file))
		{
			Files.writeString(file, text);
		}
	}

	// The player list, one "name:address" a line.
	public static ArrayList<String> readPlayers()
	{
		return lines(players);
	}

	// The setting, one line "kickUnlisted:false".
	public static String readSettings()
	{
		return lines(settings).get(0);
	}

	// The admin list, one IP address or host name a line.
	public static ArrayList<String> readAdmins()
	{
		return lines(admins);
	}

	// The admin greeting, the success text and the kick reason, each a "key:text" line.
	public static ArrayList<String> readMessages()
	{
		return lines(messages);
	}

	private static ArrayList<String> lines(Path file)
	{
		try
		{
			return new ArrayList<String>(Files.readAllLines(file));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void addUser(String name, String address)
	{
		try
		{
			Files.writeString(players, name + ":" + address + "\n", StandardOpenOption.APPEND);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// Drops the lines of that name, compared as the join compares names: trimmed, lower case.
	public static void removeUser(String name) throws IOException
	{
		ArrayList<String> kept = readPlayers();
		kept.removeIf(line -> line.split(":")[0].trim().toLowerCase().equals(name.trim().toLowerCase()));
		Files.write(players, kept);
	}
}
