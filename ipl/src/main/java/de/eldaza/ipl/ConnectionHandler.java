/*
 * Serves one client connection: reads a single String, checks it as "password:playername" against
 * the user table, writes back one String reply, then closes the streams, socket and statement. The
 * output stream is created and flushed before the input stream is opened, because the
 * ObjectInputStream constructor blocks until it reads the peer's stream header. receiveMessage
 * counts matching players, fetches the stored password, compares the decrypted values and, on a
 * match, stores the client's IP and the current time.
 */
package de.eldaza.ipl;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Logger;

public class ConnectionHandler implements Runnable
{
	Socket connection;
	ObjectOutputStream out;
	ObjectInputStream in;
	String message;
	Connection conn;
	Statement stat;
	Logger log;
	boolean dev = true;

	public ConnectionHandler(Socket client, Logger logger, Connection database)
	{
		connection = client;
		log = logger;
		conn = database;
	}

	@Override
	public void run()
	{
		try
		{
			stat = conn.createStatement();
		}
		catch (SQLException e2)
		{
			e2.printStackTrace();
		}
        try
        {
        	out = new ObjectOutputStream(connection.getOutputStream());
        }
        catch (IOException e)
        {
			e.printStackTrace();
		}
        try
        {
			// Flushing sends the stream header at once so the client's ObjectInputStream
			// constructor can return.
			out.flush();
		}
        catch (IOException e1)
        {
			e1.printStackTrace();
		}
        try
        {
        	in = new ObjectInputStream(connection.getInputStream());
        	// The filter admits java.lang.String and rejects every other class, so any other
        	// object makes readObject throw an InvalidClassException, which the IOException
        	// handler catches.
        	in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
		try
		{
			String msg = (String)in.readObject();
			// A message without ':' makes split(":")[1] throw ArrayIndexOutOfBoundsException,
			// which the RuntimeException handler catches, so no reply is sent.
			sendMessage(receiveMessage(msg));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException classnot)
		{
			System.err.println("Data received in unknown format");
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		try
		{
			if (dev)
			{
				log.info("Closing Connection");
			}
			if (in != null) in.close();
			out.close();
			connection.close();
			try
			{
				stat.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	void sendMessage(String msg)
	{
		try
		{
			out.writeObject(msg);
			out.flush();
		}
		catch (IOException ioException)
		{
			ioException.printStackTrace();
		}
	}

	// msg has the form "<encrypted password>:<player name>"
	String receiveMessage(String msg)
	{
		String encPass = "";

		ResultSet rs = null;
		PreparedStatement countStat = null;
		try
		{
			if (dev) log.info("select count(*) from user where playername='" + msg.split(":")[1] + "';");
			countStat = conn.prepareStatement("select count(*) from user where playername=?");
			countStat.setString(1, msg.split(":")[1]);
			rs = countStat.executeQuery();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return "Database error";
		}
		try
		{
			rs.next();
			// The count is read as a string, so a missing player shows up as "0".
			if (rs.getString(1).equals("0"))
			{
				countStat.close();
				return "Player not Found";
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		try
		{
			if (rs != null)
			{
				rs.close();
			}
			if (countStat != null)
			{
				countStat.close();
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		if (dev) log.info("Erstes RS erfolgreich geclosed");
		ResultSet rs1 = null;
		PreparedStatement passStat = null;
		try
		{
			// The name is bound as sent, and LIKE treats any '%' or '_' in it as wildcards; only
			// the first returned row is used.
			passStat = conn.prepareStatement("SELECT password FROM user WHERE LOWER(playername) like ?");
			passStat.setString(1, msg.split(":")[1]);
			rs1 = passStat.executeQuery();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			return "Database error";
		}
		if(rs1 != null)
		{
			try
			{
				rs1.next();
				encPass = rs1.getString(1);
			}
			catch (SQLException e1)
			{
				e1.printStackTrace();
			}
		}
		try
		{
			rs1.close();
			passStat.close();
		}
		catch (SQLException e){}
		Crypt.init("CHANGE_ME_ENCRYPTION_KEY".toCharArray(), Crypt.salt, 3);
		// Both the sent password and the stored one are decrypted with the same setup and compared
		// as plain text.
		if (!Crypt.decrypt(msg.split(":")[0]).equals(Crypt.decrypt(encPass)))
		{
			return "Wrong password";
		}

		try
		{
			Calendar cal = Calendar.getInstance();
			// With no pattern, the default pattern for the locale is used to format the time.
			SimpleDateFormat formater = new SimpleDateFormat();
			if (dev) log.info("UPDATE user SET ip = '" + connection.getRemoteSocketAddress().toString().split("/")[1].split(":")[0] + "' WHERE playername = '" + msg.split(":")[1] + "';");
			PreparedStatement updateStat = conn.prepareStatement("UPDATE user SET ip = ?, lastUpdate = ? WHERE playername = ?");
			updateStat.setString(1, connection.getRemoteSocketAddress().toString().split("/")[1].split(":")[0]);
			updateStat.setString(2, formater.format(cal.getTime()));
			updateStat.setString(3, msg.split(":")[1]);
			updateStat.executeUpdate();
			updateStat.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Database error";
		}
		return "ok";
	}
}
