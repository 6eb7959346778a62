package client.model;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;

import server.db.Message;
import server.model.RailwayLine;
import server.model.TgBlock;

/**
 * For the Server can send back information to the Client (see Design-Patterns:
 * Callbacks) it needs a Remote reference to its Client.
 * 
 */
public interface TgClient extends Remote {

	/**
	 * Returns the client's random UUID, which is fixed for the life of the client object.
	 */
	String getName() throws RemoteException;

	void setTime(long time) throws RemoteException;

	void setTgBlockList(ArrayList<TgBlock> lst) throws RemoteException;

	void setRailwayLine(RailwayLine railwayLine) throws RemoteException;
	
	void messageUpdates(ArrayList<Message> lst) throws RemoteException;
}
