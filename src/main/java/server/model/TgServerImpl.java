/*
 * Runs the train graph server. The constructor exports the object over RMI through a registry it
 * creates on the default port, then starts a monitor thread and a timer. Clients call register
 * again and again; each call creates or renews a RegRecord, and the monitor counts records down
 * every second and drops clients that reach zero. The timer pushes the current time to every
 * registered client, setTgBlocks pushes blocks, and message writes go to the database and are then
 * pushed to clients viewing that line. The two maps are shared by RMI threads, the monitor and the
 * timer.
 */
package server.model;

import client.model.TgClient;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import server.db.Database;
import server.db.Message;

public class TgServerImpl implements TgServer {
	public static final String serverName = "Generic.TrainGraph.Server";
	/**
	 * Both the monitor's sleep in milliseconds and the amount subtracted from a record's life on
	 * each pass.
	 */
	public static final int monitorStep = 1000;
	/**
	 * A new or renewed record starts at 3000 and loses 1000 per pass, going 3000, 2000, 1000, 0,
	 * so without renewal it expires on the third pass.
	 */
	public static final int renewPeriod = 3000;

	public class RegRecord  {
		private final String clientName;
		private String lineId;
		/**
		 * Milliseconds left before the monitor expires this client; it is reset only by renew.
		 */
		private int life;

		RegRecord(String clientName) {
			this.clientName = clientName;
			this.life = renewPeriod;
		}

		public String getLineId() {
			return lineId;
		}

		public void setLineId(String lineId) {
			this.lineId = lineId;
		}

		public String getClientName() {
			return clientName;
		}

		public void renew() {
			life = renewPeriod;
		}

		public void stepDown() {
			life -= monitorStep;
		}
	}

	/** Expires clients that have not renewed their registration in time. */
	private class RegistrationMonitor extends Thread {
		/**
		 * The thread starts itself as a daemon, so it runs from field initialization and does not
		 * keep the JVM alive.
		 */
		RegistrationMonitor() {
			setDaemon(true);
			start();
		}

		public void run() {
			while (true) {
				try {
					sleep(monitorStep);
				} catch (InterruptedException ie) {
				}

				// A ConcurrentHashMap key set can be walked while other threads change the map;
				// registrations added during the walk may or may not be seen on this pass.
				Set<TgClient> keys = Collections.unmodifiableSet(
						registration.keySet());
				ArrayList<RegRecord> expired = new ArrayList<RegRecord>();
				for (TgClient c:keys) {
					RegRecord record = registration.get(c);
					record.stepDown();
					// Expired records are collected first and removed afterwards, under the same
					// lock that the timer and setTgBlocks use for their snapshots.
					if (record.life <= 0)
						expired.add(record);
				}

				synchronized (registration) {
					for (RegRecord c : expired) {
						// clientTable maps the record's name back to the client stub, so the entry
						// can be cleared from both maps.
						TgClient client = clientTable.get(c.clientName);
						registration.remove(client);
						clientTable.remove(c.clientName);
						if (tgServerListener != null)
							tgServerListener.tgClientExpired(c);
					}
				}
			}
		}
	}

	// Concurrent maps: RMI threads register and read while the monitor walks and removes.
	private ConcurrentHashMap<TgClient, RegRecord> registration = new ConcurrentHashMap<TgClient, RegRecord>();
	private ConcurrentHashMap<String, TgClient> clientTable = new ConcurrentHashMap<String, TgClient>();
	private HashMap<String, RailwayLine> lineMap = new HashMap<String, RailwayLine>();
	private ArrayList<TgBlock> blocks;
	/**
	 * Declared after the two maps so that they already exist when the monitor thread starts in
	 * this initializer.
	 */
	private RegistrationMonitor regMonitor = new RegistrationMonitor();
	private TgServerListener tgServerListener;
	private Timer timer = new Timer(true);
	/**
	 * Field initializers run before the constructor body, so a database failure stops construction
	 * before the RMI export in init.
	 */
	private Database database = new Database();

	public TgServerImpl(TgServerListener tgServerListener)
			throws RemoteException, InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException {
		this.tgServerListener = tgServerListener;
		init();
		// After a 1000 ms delay and then every 2000 ms, the task copies the registered clients
		// under the lock and calls them outside it, so a slow remote call does not hold the lock.
		// A client that throws RemoteException is skipped and called again on the next run.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TgClient[] clients = null;
				synchronized (registration) {
					if (registration.size() > 0) {
						clients = new TgClient[registration.size()];
						registration.keySet().toArray(clients);
					}
				}

				if (clients != null) {
					long time = System.currentTimeMillis();
					for (TgClient c : clients) {
						try {
							c.setTime(time);
						} catch (RemoteException e) {
						}
					}
				}
			}
		}, monitorStep, monitorStep*2);
	}
	
	public void setTgServerListener(TgServerListener tgServerListener) {
		this.tgServerListener = tgServerListener;
	}

	@Override
	public void register(TgClient client) throws RemoteException {
		RegRecord record = registration.get(client);
		if (record == null) {
			record = new RegRecord(client.getName());
			registration.put(client, record);
			clientTable.put(client.getName(), client);
			if (tgServerListener != null)
				tgServerListener.tgClientRegistered(client);
			client.setTgBlockList(blocks);
		} else {
			record.renew();
			if (tgServerListener != null)
				tgServerListener.tgClientRenewed(client);
		}
	}

	public void init() throws RemoteException {
		// Port 0 lets RMI choose the export port; the registry is created in this JVM on the
		// default port, and rebind replaces any earlier binding of serverName.
		TgServer stub = (TgServer) UnicastRemoteObject.exportObject(this, 0);
		LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		Registry registry = LocateRegistry.getRegistry();
		registry.rebind(serverName, stub);
		if (tgServerListener != null)
			tgServerListener.tgServerStarted();
	}

	public void addRailwayLine(RailwayLine rwLine) {
		// A line whose id is already present replaces the earlier one.
		lineMap.put(rwLine.getLineId(), rwLine);
	}

	@Override
	public String[] getRailwayLineList() throws RemoteException {
		// With no lines this returns null rather than an empty array; otherwise it returns the ids
		// sorted, so {"L2","L1"} becomes {"L1","L2"}.
		if (lineMap.size() == 0)
			return null;
		else {
			String[] lst = new String[lineMap.size()];
			lineMap.keySet().toArray(lst);
			Arrays.sort(lst);
			return lst;
		}
	}

	@Override
	public RailwayLine getRailwayLine(TgClient client, String lineId) throws RemoteException {
		RegRecord rr = registration.get(client);
		try {
			ArrayList<Message> lst = database.queryMessage(lineId, false);
			client.messageUpdates(lst);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (rr != null)
			rr.setLineId(lineId);
		
		return lineMap.get(lineId);
	}

	public void setTgBlocks(ArrayList<TgBlock> blocks) {
		// The list is kept for clients that register later and is sent to each client registered
		// now, using the timer's copy-then-call pattern.
		this.blocks = blocks;
		TgClient[] clients = null;
		synchronized (registration) {
			if (registration.size() > 0) {
				clients = new TgClient[registration.size()];
				registration.keySet().toArray(clients);
			}
		}

		if (clients != null) {
			for (TgClient c : clients) {
				try {
					c.setTgBlockList(blocks);
				} catch (RemoteException e) {
				}
			}
		}
	}

	@Override
	public void registerMessage(Message message) throws RemoteException {
		// Timestamping happens on the server, so the stored date and time are the arrival moment
		// unless the message already had a time.
		message.timestamp();
		try {
			database.saveMessage(message);
			fireMessage(message.getLineId());
		} catch (SQLException e) {
			// The remote caller gets a RemoteException that carries only the SQL error's message
			// text.
			throw new RemoteException(e.getMessage());
		}
	}
	
	/** Sends the open messages of the line to every client viewing that line. */
	private void fireMessage(final String lineId) {
		if (database == null)
			return;
		
		// A new thread lets the RMI call return without waiting for the query and the callbacks; a
		// failing client is printed and the others still get the list.
		new Thread() {
			public void run() {
				try {
					ArrayList<Message> lst = database.queryMessage(lineId, false);
					for (TgClient client:clientTable.values()) {
						RegRecord rr = registration.get(client);
						if (rr != null && lineId.equals(rr.getLineId())) {
							try {
								client.messageUpdates(lst);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	public void shutdown() throws Exception {
		if (database != null)
			database.shutdown();
	}

	@Override
	public void resolveMessage(Message message) throws RemoteException {
		if (database == null)
			return;
		
		try {
			// Clients of the line are sent the current list even when no row matched the id.
			database.resolveMessage(message);
		} catch (SQLException e) {
			throw new RemoteException(e.getMessage());
		}
		
		fireMessage(message.getLineId());
	}
}
