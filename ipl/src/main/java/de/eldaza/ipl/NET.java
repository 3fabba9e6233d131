package de.eldaza.ipl;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.logging.Logger;

public class NET implements Runnable
{
	static ServerSocket providerSocket;
	Logger log;
	Connection conn;

	public NET(Logger logger, ServerSocket serverSocket, Connection database)
	{
		log = logger;
		providerSocket = serverSocket;
		conn = database;
	}

	@Override
	public void run()
	{
		// a new server socket is opened for every single incoming connection
		while (!Thread.currentThread().isInterrupted())
		{
			try
			{
				providerSocket = new ServerSocket(2004, 10);
		        Socket clientSocket = providerSocket.accept();
		        if (clientSocket != null)
		        {
		        	new Thread(new ConnectionHandler(clientSocket, log, conn)).start();
		        }
		        providerSocket.close();
			}
			catch (Exception e)
			{
				// e.g. the port is taken: try again a second later
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e1)
				{
					break;
				}
			}
		}
	}
}
