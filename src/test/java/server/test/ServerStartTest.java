/*
 * Tests a server started once in this JVM, using a TgClientImpl whose listener records each
 * callback's first argument by method name in a shared map. Tests wait on that map, on the server
 * frame's log text, or on server fields read by reflection. The checks cover the line and block
 * lists, the clock, registration and expiry logging, message resolution, expiry while many clients
 * register, and parallel message queries per line. State in the map and the client carries over
 * between tests, so they compare fresh values or remove keys before waiting.
 */
package server.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static util.TestKit.waitFor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

import client.model.TgClient;
import client.model.TgClientImpl;
import client.model.TgClientListener;
import server.db.Database;
import server.db.Message;
import server.model.LineStop;
import server.model.TgBlock;
import server.model.TgServer;
import server.model.TgServerImpl;
import util.TestKit;

public class ServerStartTest {
	private static File home;
	private static JTextArea log;
	private static TgClientImpl client;
	/**
	 * Concurrent because callbacks fill it from other threads while tests read it.
	 */
	private static Map<String, Object> got = new ConcurrentHashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		home = TestKit.derbyHome();
		ServerTest.main(new String[0]);
		// The server frame's only text area, where it logs.
		log = TestKit.find(TestKit.frame(ServerTest.class), JTextArea.class, null);
		client = new TgClientImpl();
		client.setTgClientListener(TestKit.recorder(TgClientListener.class, got));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void startsAndServesLinesBlocksAndClock() throws Exception {
		assertTrue(new File(home, "notesDB").isDirectory());
		waitFor("line list", () -> got.containsKey("railwayLineListFound"));
		assertArrayEquals(new String[] { "Line1", "Line2" }, (String[]) got.get("railwayLineListFound"));
		waitFor("blocks", () -> got.containsKey("tgBlockListUpdated"));
		ArrayList<TgBlock> blocks = (ArrayList<TgBlock>) got.get("tgBlockListUpdated");
		// Sixteen blocks: the first eight on Line1 and the rest on Line2, with only the first of
		// each eight arriving first at 7200 s.
		assertEquals(16, blocks.size());
		for (int i = 0; i < 16; i++) {
			assertEquals(i < 8 ? "Line1" : "Line2", blocks.get(i).getTrips().get(0).getLineId());
			assertEquals(i % 8 == 0, blocks.get(i).getTrips().get(0).getStops().get(0).getArrivalTime() == 7200);
		}
		ArrayList<String> stops = new ArrayList<>();
		for (LineStop s : client.getRailwayLine("Line1").getStops())
			stops.add(s.getStopId());
		assertEquals("[st1, st2, st3, st4, st5, st6]", stops.toString());

		waitFor("registered", () -> log.getText().contains(client.getId() + " registered"));
		assertTrue(log.getText().startsWith("\nTrain graph server Started"));
		long before = System.currentTimeMillis();
		// Removed so the wait sees a new tick, whose value must be no earlier than the wall-clock
		// millis taken just before.
		got.remove("timeUpdate");
		waitFor("the server clock", () -> got.containsKey("timeUpdate"));
		assertTrue((Long) got.get("timeUpdate") >= before);
	}

	@Test
	public void logsAClientThatStopsRenewingAsExpired() throws Exception {
		TgClient once = (TgClient) Proxy.newProxyInstance(TgClient.class.getClassLoader(),
				new Class<?>[] { TgClient.class }, (p, m, a) -> "getName".equals(m.getName()) ? "once" : null);
		// Looks the server up in the RMI registry on the default port, as a remote client would.
		TgServer server = (TgServer) LocateRegistry.getRegistry("localhost", Registry.REGISTRY_PORT).lookup(TgServerImpl.serverName);
		// Exported so the server can call back into the proxy.
		server.register((TgClient) UnicastRemoteObject.exportObject(once, 0));
		assertTrue(log.getText().contains("once registered"));
		// It must not be expired at once; expiry comes later, within the 20 s wait.
		assertFalse(log.getText().contains("once expired"));
		waitFor("expiry", () -> log.getText().contains("once expired"));
	}

	@Test
	public void resolvingANewMessageLeavesAnEarlierRunsMessageOpen() throws Exception {
		client.getRailwayLine("Line2");
		// Posted as a client run before this one posted its first message.
		client.registerMessage(new Message(1, null, null, "earlier", "Line2", "old", "", false));
		// titles() sorts, so the expected strings do not depend on arrival order.
		waitFor("the earlier message", () -> titles().equals("[old]"));
		client.registerMessage(new Message(client.getId(), "Line2", "new", ""));
		waitFor("both messages", () -> titles().equals("[new, old]"));
		for (Message m : messages())
			if (m.getTitle().equals("new"))
				client.resolveMessage(m);
		waitFor("the earlier message alone", () -> titles().equals("[old]"));
	}

	@Test
	public void clientsRegisteringWhileTheMonitorWalksThemStillExpire() throws Exception {
		ServerTest frame = TestKit.frame(ServerTest.class);
		TgServerImpl server = TestKit.field(frame, "server");
		Map<String, TgClient> table = TestKit.field(server, "clientTable");
		// Detached so twenty thousand registrations do not write to the frame's log; restored in
		// finally.
		server.setTgServerListener(null);
		try {
			for (int i = 0; i < 20000; i++) {
				String name = "many" + i;
				server.register((TgClient) Proxy.newProxyInstance(TgClient.class.getClassLoader(), new Class<?>[] { TgClient.class },
						(p, m, a) -> m.getDeclaringClass() == Object.class ? m.invoke(name, a) : name));
				// A short pause every 400 registrations lets the expiry monitor run while
				// registration goes on.
				if (i % 400 == 0)
					Thread.sleep(50);
			}
			// Passes once no name beginning with "many" is left in the server's client table.
			waitFor("all to expire", () -> table.keySet().stream().noneMatch(n -> n.startsWith("many")));
		} finally {
			server.setTgServerListener(frame);
		}
	}

	@Test
	public void linesQueriedAtTheSameTimeEachGetTheirOwnMessages() throws Exception {
		TgServerImpl server = TestKit.field(TestKit.frame(ServerTest.class), "server");
		server.registerMessage(new Message("me", "Line1", "at once", ""));
		Database db = TestKit.field(server, "database");
		// Even n queries Line1 and must find exactly the one message, odd n queries Line3 and must
		// find none; an SQL error gives -1 and fails the match.
		assertTrue(IntStream.range(0, 600).parallel().allMatch(n -> size(db, n % 2 == 0 ? "Line1" : "Line3") == 1 - n % 2));
	}

	private static int size(Database db, String lineId) {
		try {
			return db.queryMessage(lineId, false).size();
		} catch (SQLException e) {
			return -1;
		}
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Message> messages() {
		// An empty list until the first messageUpdates callback arrives.
		return (ArrayList<Message>) got.getOrDefault("messageUpdates", new ArrayList<Message>());
	}

	private static String titles() {
		// Sorted and without duplicates, so two messages give "[new, old]" whichever arrived
		// first.
		TreeSet<String> t = new TreeSet<>();
		for (Message m : messages())
			t.add(m.getTitle());
		return t.toString();
	}
}
