/*
 * Runs the IPLock plug-in end to end through the console Server. Before each test the
 * plugins/IPLock folder is emptied and the set of log messages is cleared, and after each test the
 * plug-in is disabled. Tests feed console lines and then check the printed output, the files that
 * IO reads, the messages logged to the Minecraft logger and, for a login, the SQLite database.
 */
package de.eldaza.ipl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import updater.Updater;

// Runs the plug-in as the stand-in host loads it, from an empty plugins/ folder under target/.
class IPLockTest
{
	static final Logger log = Logger.getLogger("Minecraft");
	/**
	 * The set is synchronized because the handler may publish from the plug-in's threads while the
	 * test reads or clears it.
	 */
	static final Set<String> logged = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Both texts start with a space because output lines read "[name]" plus the text, and the kick
	 * text gets its "kicked: " prefix from kickPlayer.
	 */
	static final String confirmed = " IP Lock: Your address is confirmed";
	static final String kicked = " kicked: IP Lock: This name is locked to another address";

	static
	{
		// trap logs on every turn of its loop: keep the messages once each, off the console.
		log.setUseParentHandlers(false);
		log.addHandler(new Handler()
		{
			public void publish(LogRecord record)
			{
				logged.add(record.getMessage());
			}

			public void flush()
			{
			}

			public void close()
			{
			}
		});
	}

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server = new Server(new PrintStream(out, true));

	@BeforeEach
	void emptyFolder() throws Exception
	{
		if (Files.exists(IO.folder))
		{
			try (var files = Files.walk(IO.folder))
			{
				// Reverse order puts each file ahead of its folder, so each folder is already
				// empty when it is deleted.
				files.sorted(Collections.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		Files.createDirectories(IO.folder);
		logged.clear();
	}

	@AfterEach
	void stop()
	{
		// A test that has already stopped the server sets it to null, so onDisable does not run
		// twice.
		if (server != null)
		{
			server.stop();
		}
	}

	void start(String... lines) throws Exception
	{
		server.enable();
		for (String line : lines)
		{
			server.line(line);
		}
	}

	String output()
	{
		return out.toString();
	}

	// NET closes its server socket only after it has handed on a connection: a login sent at once
	// after the last answer may reach the old socket as it closes and be reset.
	String login(String password, String name) throws Exception
	{
		Thread.sleep(200);
		return Updater.login("localhost", password, name);
	}

	@Test
	void enableWritesDefaultsAndStopFreesThePort() throws Exception
	{
		// This deletes the folder that emptyFolder just made, so enable has to create the folder
		// and all four default files itself.
		Files.delete(IO.folder);
		start();
		assertTrue(logged.contains("IP Lock is running and ready"));
		assertEquals(List.of(), IO.readPlayers());
		assertEquals("kickUnlisted:false", IO.readSettings());
		assertEquals(List.of(), IO.readAdmins());
		assertEquals(3, IO.readMessages().size());
		server.stop();
		server = null;
		assertTrue(logged.contains("IP Lock is deactivated"));
		// Binding port 2004 throws if the plug-in's socket is still open after onDisable.
		new ServerSocket(2004).close();
	}

	@Test
	void joinWithUnlistedLetIn() throws Exception
	{
		Files.writeString(IO.admins, "127.0.0.9\n");
		Files.writeString(IO.players, "bob:127.0.0.1\nBen :localhost\n");
		start("join root 127.0.0.9", "join bob 127.0.0.1", "join ben 127.0.0.1", "join bob 127.0.0.2", "join eve 127.0.0.2");
		assertTrue(output().contains("[root] IP Lock: Welcome back, admin"));
		assertTrue(output().contains("[ben]" + confirmed));
		assertTrue(output().contains("[bob]" + kicked));
		assertTrue(output().contains("[eve]" + confirmed));
		assertFalse(output().contains("[root]" + confirmed));
	}

	@Test
	void joinWithUnlistedKicked() throws Exception
	{
		Files.writeString(IO.settings, "kickUnlisted:true\n");
		Files.writeString(IO.players, "bob:127.0.0.1\nben:localhost\n");
		start("join bob 127.0.0.1", "join ben 127.0.0.1", "join eve 127.0.0.1");
		assertTrue(output().contains("[bob]" + confirmed));
		assertTrue(output().contains("[ben]" + confirmed));
		assertTrue(output().contains("[eve]" + kicked));
		server.line("join ben 127.0.0.2");
		assertTrue(output().contains("[ben]" + kicked));
	}

	@Test
	void iplCommands() throws Exception
	{
		start("/ipl add bob 127.0.0.3", "join bob 127.0.0.1", "join al 127.0.0.1 ipl.basic", "al /ipl remove BOB", "join bob 127.0.0.1");
		assertTrue(output().contains("[console] Successful"));
		assertTrue(output().contains("[bob]" + kicked));
		assertTrue(output().contains("[al] Successful"));
		assertTrue(output().endsWith("[bob]" + confirmed + "\n"));
		server.line("/ipl add x");
		server.line("/ipl");
		server.line("/ipl help");
		server.line("bob /ipl");
		assertTrue(output().contains("[console] Not enough arguments!"));
		// Splitting on a text and subtracting one counts how often that text appears.
		assertEquals(2, output().split("\\[console\\] /ipl add \\[player\\] \\[DNS / IP\\]").length - 1);
		assertEquals(2, output().split("\\[console\\] /ipl help").length - 1);
		assertTrue(output().contains("[bob] Sorry :-( You don't have the permission to use IPLock"));
	}

	@Test
	void trapHoldsUnregisteredUntilTheUpdaterLogsHimIn() throws Exception
	{
		start("join carl 127.0.0.1");
		// The pauses give the trap's loop time to run: after carl moves, he is expected to be sent
		// back to 0 64 0 and told that he is not registered.
		Thread.sleep(1500);
		server.line("move carl 5 64 0");
		Thread.sleep(800);
		assertTrue(output().contains("[carl] teleported to 0.0 64.0 0.0\n[carl] IPL: You're not registered."));
		server.line("carl /register");
		assertTrue(output().contains("[carl] Not enough arguments!"));
		server.line("carl /register secret");
		assertTrue(output().endsWith("[carl] Successful\n"));

		assertEquals("Player not Found", login("secret", "nobody"));
		assertEquals("Wrong password", login("wrong", "carl"));
		assertEquals("Wrong password", login("", "carl"));
		assertEquals("ok", login("secret", "carl"));
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + IO.folder.resolve("ipl.db")))
		{
			ResultSet row = db.createStatement().executeQuery("select ip, lastUpdate from user where playername = 'carl'");
			assertTrue(row.next());
			assertEquals("127.0.0.1", row.getString(1));
			assertNotNull(row.getString(2));
		}

		server.line("quit carl");
		server.line("join carl 127.0.0.1");
		Thread.sleep(1500);
		server.line("move carl 9 64 0");
		Thread.sleep(800);
		// Only one teleport is expected in all, so the rejoin from the address just logged in is
		// not trapped.
		assertEquals(1, output().split("teleported").length - 1);
		// the trap on the carl who left has ended
		logged.clear();
		Thread.sleep(600);
		assertFalse(logged.contains("IN"));
	}
}
