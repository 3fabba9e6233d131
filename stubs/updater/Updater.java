// Stand-in for the Updater, the player's own program that logs him in; not part of the plug-in.
// It sends Crypt.encrypt(PASSWORD) + ":" + NAME to port 2004 of HOST and prints the answer:
// java -cp ipl/target/classes stubs/updater/Updater.java HOST PASSWORD NAME
package updater;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import de.eldaza.ipl.Crypt;

public class Updater
{
	public static void main(String[] args) throws Exception
	{
		System.out.println(login(args[0], args[1], args[2]));
	}

	public static String login(String host, String password, String name) throws Exception
	{
		Crypt.init("CHANGE_ME_ENCRYPTION_KEY".toCharArray(), Crypt.salt, 3);
		try (Socket socket = new Socket(host, 2004))
		{
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(Crypt.encrypt(password) + ":" + name);
			out.flush();
			return (String) new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}
}
