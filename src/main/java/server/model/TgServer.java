/*
 * Defines the remote operations that clients call over RMI: listing and fetching lines,
 * registering to keep a registration alive, and saving or resolving messages.
 */
package server.model;

import client.model.TgClient;

import java.rmi.Remote;
import java.rmi.RemoteException;

import server.db.Message;

public interface TgServer extends Remote {
	public String[] getRailwayLineList() throws RemoteException;

	public void register(TgClient client) throws RemoteException;
	
	public RailwayLine getRailwayLine(TgClient client, String lineId) throws RemoteException;
	
	public void registerMessage(Message message) throws RemoteException;
	
	public void resolveMessage(Message message) throws RemoteException;
}
