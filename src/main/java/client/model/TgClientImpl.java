package client.model;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.SwingUtilities;

import server.db.Message;
import server.model.RailwayLine;
import server.model.TgBlock;
import server.model.TgServer;

/**
 * Class that represents the client end of a remote configuration for the train graph applications.
 * It provides automatic connection to the specified server if running, or attempt to reconnect if
 * the server is not available.
 * It provides all client functionalities except the GUI that need to be provided separately and
 * <code>TgClientListener</code> interface implemented by the GUI.
 *
 */
public class TgClientImpl implements TgClient {
	/**
	 * Polls the connection. With no server, it looks one up every shortPeriod (100 ms), once a
	 * listener is set to receive what the server hands on (the monitor starts once the
	 * constructor has exported the stub, before the caller can set the listener). With a
	 * server, it calls register again every longPeriod (1000 ms). A RemoteException from register
	 * is how a lost server is noticed.
	 */
	private class ConnectionMonitor extends Thread {
		private int sleepTime = longPeriod;

		ConnectionMonitor() {
			// A daemon thread, so it never keeps the JVM running on its own.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (true) {
				// After a successful lookup, the same pass falls through to register, so a new
				// server gets the stub at once.
				if (server == null && tgClientListener != null) {
					try {
						findServer();
						TgClientImpl.this.setConnected(true);
						sleepTime = longPeriod;
					} catch (Exception e) {
						TgClientImpl.this.setConnected(false);
						server = null;
						sleepTime = shortPeriod;
					}
				}
				if (server != null) {
					try {
						// Repeated on every cycle while connected, so the server receives this
						// stub again each second.
						server.register(clientStub);
						sleepTime = longPeriod;
						TgClientImpl.this.setConnected(true);
					} catch (RemoteException e) {
						TgClientImpl.this.setConnected(false);
						// Clearing the reference makes the next pass do a fresh registry lookup
						// instead of reusing a stale stub.
						server = null;
						sleepTime = shortPeriod;
					}
				}
				try {
					// An interrupt only ends the current sleep; the loop itself never exits.
					sleep(sleepTime);
				} catch (InterruptedException ignored) {
				}
			}
		}

		/**
		 * Looks up the server in the registry and fetches its list of railway
		 * lines, passing it to the listener if one is set.
		 * 
		 * @throws NotBoundException In case that the server is not yet registered.
		 * @throws RemoteException   In case that a communication error occurred.
		 */
		public void findServer() throws RemoteException, NotBoundException {
			String name = "Generic.TrainGraph.Server";
			// find name of the computer that is running the server:
			String env = System.getenv("Generic_TrainGraph_Server");
			String host;
			if (env != null)
				host = env;
			else
				host = "localhost";
			Registry registry = LocateRegistry.getRegistry(host, Registry.REGISTRY_PORT);
			server = (TgServer) registry.lookup(name);
			// Fetched on every reconnect, so the listener gets the line list again each time the
			// server returns.
			railwayLines = server.getRailwayLineList();
			System.out.println("RailwayLine List received");
			if (tgClientListener != null)
				tgClientListener.railwayLineListFound(railwayLines);
		}
	}

	/**
	 * Both periods are in milliseconds.
	 */
	public static final int longPeriod = 1000;
	public static final int shortPeriod = 100;
	public String[] railwayLines;
	private String id;
	/**
	 * reference to the Server on which the RailwayLine is registered.
	 */
	private TgServer server;
	/**
	 * reference to itself for receiving updates from the server.
	 */
	private TgClient clientStub;
	/**
	 * indicates if the connection is active.
	 */
	private boolean connected;
	/**
	 * the listener for updates that need be shown to the user
	 */
	private TgClientListener tgClientListener;

	/**
	 * The object that tries to establish and maintain connection with the server
	 */
	private ConnectionMonitor connectionMonitor;

	/**
	 * on server requests remember what line was requested by this client as the GUI
	 * may want to add controls after receiving a new copy.
	 */
	private String crtLineId;

	/**
	 * creates a client with a new random id and exports it for callbacks. The
	 * thread for finding and connecting to the server is started on construction.
	 * 
	 * @throws RemoteException in case that something goes wrong during export.
	 */
	public TgClientImpl() throws RemoteException {
		// A new UUID for each instance; getName and getId both return it.
		id = UUID.randomUUID().toString();
		/*
		 * export the client stub for reverse connection (callbacks)
		 */
		clientStub = (TgClient) UnicastRemoteObject.exportObject(this, 0);
		connectionMonitor = new ConnectionMonitor();
	}

	/**
	 * allows the GUI to react when the connection is lost or regained
	 * 
	 * @param b true if the connection is active, false otherwise.
	 */
	public void setConnected(boolean b) {
		// Fires only on a real transition, although the monitor calls this on every cycle.
		if (connected != b) {
			connected = b;
			if (tgClientListener != null)
				tgClientListener.connectionChange(connected);
		}
	}

	public void setTgClientListener(TgClientListener tgClientListener) {
		this.tgClientListener = tgClientListener;
	}

	@Override
	public String getName() throws RemoteException {
		return id;
	}

	@Override
	public void setTgBlockList(ArrayList<TgBlock> list) throws RemoteException {
		// Handed to the event thread so the server's RMI call returns without waiting for the GUI,
		// and updates reach the listener in the order they came.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (tgClientListener != null)
					tgClientListener.tgBlockListUpdated(list);
			}
		});
	}

	@Override
	public void setRailwayLine(final RailwayLine railwayLine) throws RemoteException {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (tgClientListener != null)
					tgClientListener.railwayLineUpdated(railwayLine);
			}
		});
	}

	/**
	 * method called by the GUI to choose a particular RailwayLine for viewing and
	 * editing.
	 * 
	 * @param lineId id of the requested railway line
	 * @return the railway line, or null when no server is connected
	 * @throws RemoteException in case that a communication error occurred.
	 */
	public RailwayLine getRailwayLine(String lineId) throws RemoteException {
		// Recorded before the connection check, so it is kept even when null is returned.
		crtLineId = lineId;
		if (server != null)
			return server.getRailwayLine(clientStub, lineId);
		return null;
	}

	@Override
	public void setTime(final long time) throws RemoteException {
		new Thread() {
			@Override
			public void run() {
				if (tgClientListener != null)
					tgClientListener.timeUpdate(time);
			}
		}.start();
	}

	public String getId() {
		return id;
	}

	public String getCrtLineId() {
		return crtLineId;
	}
	
	/**
	 * The server, read once, as the monitor clears it when the connection is lost.
	 */
	private TgServer connectedServer() throws RemoteException {
		TgServer server = this.server;
		if (server == null)
			throw new RemoteException("Not connected to the server");
		return server;
	}

	public void registerMessage(Message message) throws RemoteException {
		connectedServer().registerMessage(message);
	}
	
	@Override
	public void messageUpdates(ArrayList<Message> lst) throws RemoteException {
		// Unlike the other callbacks, this runs on the calling RMI thread, so the server waits for
		// the listener.
		if (this.tgClientListener != null)
			this.tgClientListener.messageUpdates(lst);
		
	}
	
	public void resolveMessage(Message message) throws RemoteException {
		connectedServer().resolveMessage(message);
	}
}
