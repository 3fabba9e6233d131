/*
 * A Bukkit plugin that ties listed player names to allowed addresses and checks each join against
 * them. onEnable loads the player, admin, message and settings lists and opens a SQLite database,
 * and it must run before any join or command because those read that state. normalJoin lets admins
 * through first. It then matches the joining name against "name:address" entries and either greets
 * or kicks the player. trapJoin looks up the name and current address in the user table, onCommand
 * edits the player list or inserts a user row, and onDisable stops the background thread before
 * closing the database.
 */
package de.eldaza.ipl;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class IPLock extends JavaPlugin implements Listener {
	
	Logger log = Logger.getLogger("Minecraft");

	ArrayList <Object> list = new ArrayList<Object>();
	/**
	 * Each entry is "name:address"; the address may be a literal IP or a host name resolved at
	 * join time.
	 */
	ArrayList <String> Players = new ArrayList<String>();
	ArrayList <String> Messages = new ArrayList<String>();
	/**
	 * Either literal addresses or host names; both forms are tried against the joining address.
	 */
	ArrayList <String> Admins = new ArrayList<String>();
	
	/**
	 * Only the text after the first colon matters: if it contains "false", unlisted players may
	 * join, otherwise they are kicked.
	 */
	String Settings;
	
	/**
	 * Gates the diagnostic log lines in the join handler.
	 */
	boolean dev = false;

	Connection conn;
	Thread net;
	
	//Initial load at the beginning
    @Override
    public void onEnable(){
    	getServer().getPluginManager().registerEvents(this, this);
    	log.info("Config will be now checked");
    	IO.checkConfig();
    	log.info("Config is checked");
    	Players = IO.readPlayers();
    	Settings = IO.readSettings();
    	Admins = IO.readAdmins();
    	Messages = IO.readMessages();
    	try {
    		// The relative path is resolved against the server's working directory, and the table
    		// is created only on first run. On SQLException the trace is printed and the thread
    		// below is still started.
    		conn = DriverManager.getConnection("jdbc:sqlite:plugins/IPLock/ipl.db");
    		conn.createStatement().execute("create table if not exists user (playername text, password text, ip text, lastUpdate text)");
    	} catch (SQLException e) {
    		e.printStackTrace();
    	}
    	// The thread receives the shared connection, so it must be created after the connection is
    	// opened.
    	net = new Thread(new NET(log, null, conn));
    	net.start();
    	log.info("IP Lock is running and ready");
    	
    }
    
    @Override
    public void onDisable() {
    	// NET opens a new server socket for each connection: close the current one until it ends.
    	net.interrupt();
    	// Each pass closes the current socket, then waits up to 100 ms for the thread to finish.
    	// The database connection is closed only once the thread is gone.
    	try {
    		while (net.isAlive()) {
    			if (NET.providerSocket != null) {
    				NET.providerSocket.close();
    			}
    			net.join(100);
    		}
    		conn.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	log.info("IP Lock is deactivated");
    }
    
    
    //Main Algorithm
    @EventHandler
    public void normalJoin(PlayerJoinEvent event){
    	
    	if(dev){
    		log.info("Join-Event");
    	}
    	   	
    	//IP Lock
    	InetAddress ip = null;
    	String playerip = null;
    	boolean fail = false;

    	//Admin prüfen
    	for(String admin : Admins){
			
					if (event.getPlayer().getAddress().getAddress().toString().split("/")[1].contentEquals(admin) ){
				
						if(dev){
					    	log.info("Admin 1");
					    }
					// Messages entries are "key:text"; index 0 is the admin greeting, 1 the
					// success text, 2 the kick reason, and only the text up to the next colon is
					// shown.
					event.getPlayer().sendMessage(ChatColor.RED+"IP Lock: "+Messages.get(0).split(":")[1]);
					log.info(ChatColor.RED + "Admin logged in!");
					return;	
					}
			try {
				// A second try resolves the admin entry as a host name. An unresolvable entry
				// throws UnknownHostException, which only moves on to the next admin.
				if (event.getPlayer().getAddress().getAddress().toString().split("/")[1].contentEquals(InetAddress.getByName(admin).getHostAddress()) ){
				
					if(dev){
				    	log.info("Admin 2");
				    }
				
					event.getPlayer().sendMessage(ChatColor.RED+"IP Lock: "+Messages.get(0).split(":")[1]);
					log.info(ChatColor.RED + "Admin logged in!");
					return;	
					}
			} catch (UnknownHostException e) {
				
				if(dev){
					log.info("No Admin");
				}
			}
			
		}
    	if(dev){
    		log.info("Admin Test sucess");
    	}
    	
    	
    	// Lenient mode: a name that is not on the list keeps fail false and gets the success
    	// message. A listed name whose address does not match sets fail and is kicked, unless a
    	// later entry with the same name matches.
    	if(Settings.split(":")[1].contains("false")){
    	
    	for (String item : Players) {
    				
			String entry[] = item.split(":");
			if(dev){
				log.info(event.getPlayer().getName()+":"+entry[0]+"<");
			}
			// Names compare by the trimmed, lower-cased text, so case and surrounding spaces are
			// ignored.
			String playerx = event.getPlayer().getName().trim().toLowerCase();
			String listPlayer = entry[0].trim().toLowerCase();
			
			if(dev){
				log.info(playerx+":"+listPlayer+"<");
			}
				if (playerx.equals(listPlayer) ){
					
					if(dev){
						log.info("MATCH!");
					}

					// Fast path: the entry already holds the literal IP, so no DNS lookup is
					// needed.
					if (event.getPlayer().getAddress().getAddress().toString().split("/")[1].contentEquals(entry[1]) ){
						
							if(dev){
						    	log.info("Admin 1");
						    }
						event.getPlayer().sendMessage(ChatColor.GREEN+"IP Lock: "+Messages.get(1).split(":")[1]);
						log.info(ChatColor.RED + "JUST IP Matched!");
						return;
						
					}
					
		    		try {
						ip = InetAddress.getByName(entry[1]);
		    			if(dev){
		    				log.info("Resolved!");
		    			}
					} catch (UnknownHostException e1) {
		    			// A name that cannot be resolved counts as a mismatch for this entry.
		    			fail = true;
					}
		    		
		    		
		    		try{
		    			playerip = event.getPlayer().getAddress().getAddress().toString();
		    			if(dev){
		    			log.info("Resolved 2"+playerip);
		    			}
		    		}catch(Exception e){
		    			
		    			log.info("Error resolving PlayerIP ");
		    		}
		    		
		    		if(dev){
		    			log.info("Vergleiche");
		    		}
		    		// the address part after "/" must match exactly
		    		if(ip != null && playerip.endsWith("/"+ip.toString().split("/")[1]) && ip.toString().split("/")[1] != null){
		    		
						event.getPlayer().sendMessage(ChatColor.GREEN+"IP Lock: "+Messages.get(1).split(":")[1]);
						return;
		    		
		    		}else{
		    			
    		    		if(dev){
    		    			log.info("Not the Same"+playerip+" ! "+ip.toString().split("/")[1]);
    		    		}

		    			fail = true;
		    			
		    		}
		    		
				}
			
		}
    	// fail is set only when a listed name's entry did not match, so unlisted players reach the
    	// else branch.
    	if(fail){
    		event.getPlayer().kickPlayer("IP Lock: "+Messages.get(2).split(":")[1]);
    		return;
    	}else{
        	event.getPlayer().sendMessage(ChatColor.GREEN+"IP Lock: "+Messages.get(1).split(":")[1]);
        	return;
    	}
    	}
    	
    	// Strict mode: a player who is not listed, or whose entries all mismatch, falls through to
    	// the kick below.
    	for (String item : Players) {
			
			String entry[] = item.split(":");
			if(dev){
				log.info(event.getPlayer().getName()+":"+entry[0]+"<");
			}
			String playerx = event.getPlayer().getName().trim().toLowerCase();
			String listPlayer = entry[0].trim().toLowerCase();
			
			if(dev){
				log.info(playerx+":"+listPlayer+"<");
			}
				
				if (playerx.equals(listPlayer) ){
					
					if(dev){
						log.info("MATCH!");
					}

					if (event.getPlayer().getAddress().getAddress().toString().split("/")[1].contentEquals(entry[1]) ){
					
						if(dev){
							log.info("Admin 1");
						}
					event.getPlayer().sendMessage(ChatColor.GREEN+"IP Lock: "+Messages.get(1).split(":")[1]);
					log.info(ChatColor.RED + "JUST IP Matched!");
					return;
					
					}
					
		    		// A failed lookup sets no flag here, because any non-match already ends at the
		    		// kick.
		    		try {
						ip = InetAddress.getByName(entry[1]);
		    			if(dev){
		    				log.info("Resolved!");
		    			}
					} catch (UnknownHostException e1) {
					}
		    		
		    		
		    		try{
		    			playerip = event.getPlayer().getAddress().getAddress().toString();
		    			if(dev){
		    				log.info("Resolved 2");
		    			}
		    		}catch(Exception e){
		    			
		    			log.info("Error resolving PlayerIP ");
		    		}
		    		
		    		if(dev){
		    			log.info("Vergleiche");
		    		}
		    		// the address part after "/" must match exactly
		    		if(ip != null && playerip.endsWith("/"+ip.toString().split("/")[1]) && ip.toString().split("/")[1] != null){
		    		
						event.getPlayer().sendMessage(ChatColor.GREEN+"IP Lock: "+Messages.get(1).split(":")[1]);
						return;
		    		
		    		}
		    		
				}
			
		}
    
    	// Reached whenever no entry returned early.
    	event.getPlayer().kickPlayer("IP Lock: "+Messages.get(2).split(":")[1]);
   
    }
    // Players who have not logged in through the Updater from their current address are held in place.
    @EventHandler
    public void trapJoin(PlayerJoinEvent event) throws SQLException {
    	// The query counts rows whose name and current host address both match; a count of 0 means
    	// the player is unknown from this address.
    	PreparedStatement registered = conn.prepareStatement("select count(*) from user where playername=? and ip=?");
    	registered.setString(1, event.getPlayer().getName());
    	registered.setString(2, event.getPlayer().getAddress().getAddress().getHostAddress());
    	ResultSet rs = registered.executeQuery();
    	// rs.next() guards an empty result, and the thread is started only on a zero count.
    	if (rs.next() && rs.getInt(1) == 0) {
    		new Thread(new trap(event.getPlayer(), log)).start();
    	}
    	registered.close();
    }

    /**
     * Returning false lets Bukkit show the command's usage text from the plugin description.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label,String[] args) {
        Player player = null;
 
        if (sender instanceof Player) {
            player = (Player) sender;
        }
 
      
 
        // If the command typed was /ipl then do the following
        if (cmd.getName().equalsIgnoreCase("ipl")) {
 
            
    		// checkPlayer passes the console (player null) and players holding ipl.basic.
    		if(checkPlayer(player)){
        	
        		if(args.length < 1){
        			sender.sendMessage(ChatColor.YELLOW + "/ipl remove [player] ");
          			sender.sendMessage(ChatColor.YELLOW + "/ipl add [player] [DNS / IP] ");
          			sender.sendMessage(ChatColor.YELLOW + "/ipl help ");
        			return true;
        		}else if(args[0].toLowerCase().contains("add")){
        			if(args.length < 3 ){
        				sender.sendMessage(ChatColor.RED + "Not enough arguments!");
            			return false;
            		}
        			
        			// args[1] is the name and args[2] the address or host name.
        			IO.addUser(args[1],args[2]);
        			// The list is re-read so later joins see the change without a restart.
        			Players = IO.readPlayers();
        			
        			sender.sendMessage(ChatColor.GREEN + "Successful");
        			return true;
        		}else if(args[0].toLowerCase().contains("remove")){
        			if(args.length < 2 ){
        				sender.sendMessage(ChatColor.RED + "Not enough arguments!");
            			return false;
            			
            		}
        			
        			try {
						IO.removeUser(args[1]);
					} catch (Exception e) {
						
						e.printStackTrace();
					}
        			// The list is re-read and success is reported even if removal threw, since the
        			// exception is only printed.
        			Players = IO.readPlayers();
        			sender.sendMessage(ChatColor.GREEN + "Successful");
        			return true;
        		}else if(args[0].toLowerCase().contains("help")){
    	
        			sender.sendMessage(ChatColor.YELLOW + "/ipl remove [player] ");
          			sender.sendMessage(ChatColor.YELLOW + "/ipl add [player] [DNS / IP] ");
          			sender.sendMessage(ChatColor.YELLOW + "/ipl help ");
        			return true;
        		}
        	}else{
    		sender.sendMessage(ChatColor.RED + "Sorry :-( You don't have the permission to use IPLock");
        	}
    		      
        }else if (cmd.getName().equalsIgnoreCase("register") && player != null) {
        	if(args.length < 1){
        		sender.sendMessage(ChatColor.RED + "Not enough arguments!");
        		return false;
        	}
        	// Crypt is initialised on every call, before encrypt is used.
        	Crypt.init("CHANGE_ME_ENCRYPTION_KEY".toCharArray(), Crypt.salt, 3);
        	try {
        		// Only name and password are written, so ip and lastUpdate stay unset for the new
        		// row.
        		PreparedStatement insert = conn.prepareStatement("insert into user (playername, password) values (?, ?)");
        		insert.setString(1, player.getName());
        		insert.setString(2, Crypt.encrypt(args[0]));
        		insert.executeUpdate();
        		insert.close();
        	} catch (SQLException e) {
        		e.printStackTrace();
        		return false;
        	}
        	sender.sendMessage(ChatColor.GREEN + "Successful");
        	return true;
        }
        
        
   
    //If the player|console uses the command incorrect this will be executed
    return false;
    
}
 
/**
 * Checks if a player is null or has permission 'ipl.basic'
 */
private boolean checkPlayer(Player player) {
    
    /// if the player is null it is the console
    if (player == null) {
        return true;
    } else if (player.hasPermission("ipl.basic")) {
        return true;
    }
 
    return false;
}
}
