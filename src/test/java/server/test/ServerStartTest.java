package server.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static util.TestKit.waitFor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

import client.model.TgClient;
import client.model.TgClientImpl;
import client.model.TgClientListener;
import server.db.Message;
import server.model.LineStop;
import server.model.RailwayLine;
import server.model.TgBlock;
import server.model.TgServer;
import server.model.TgServerImpl;
import util.TestKit;

public class ServerStartTest {
	private static File home;
	private static JTextArea log;
	private static TgClientImpl client;
	/** The last argument of each listener call, by method name. */
	private static Map<String, Object> got = new ConcurrentHashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		home = TestKit.derbyHome();
		ServerTest.main(new String[0]);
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
		got.remove("timeUpdate");
		waitFor("the server clock", () -> got.containsKey("timeUpdate"));
		assertTrue((Long) got.get("timeUpdate") >= before);
	}

	@Test
	public void logsAClientThatStopsRenewingAsExpired() throws Exception {
		TgClient once = (TgClient) Proxy.newProxyInstance(TgClient.class.getClassLoader(),
				new Class<?>[] { TgClient.class }, (p, m, a) -> "getName".equals(m.getName()) ? "once" : null);
		TgServer server = (TgServer) LocateRegistry.getRegistry("localhost", 1099).lookup(TgServerImpl.serverName);
		server.register((TgClient) UnicastRemoteObject.exportObject(once, 0));
		assertTrue(log.getText().contains("once registered"));
		assertFalse(log.getText().contains("once expired"));
		waitFor("expiry", () -> log.getText().contains("once expired"));
	}

	@Test
	public void resolvingANewMessageLeavesAnEarlierRunsMessageOpen() throws Exception {
		client.getRailwayLine("Line2");
		// Posted as a client run before this one posted its first message.
		client.registerMessage(new Message(1, null, null, "earlier", "Line2", "old", "", false));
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
		// No log window lines for so many clients.
		server.setTgServerListener(null);
		try {
			for (int i = 0; i < 20000; i++) {
				server.register(new InThisJvm("many" + i));
				if (i % 400 == 0)
					Thread.sleep(50);
			}
			waitFor("all to expire", () -> table.keySet().stream().noneMatch(n -> n.startsWith("many")));
		} finally {
			server.setTgServerListener(frame);
		}
	}

	@Test
	public void linesQueriedAtTheSameTimeEachGetTheirOwnMessages() throws Exception {
		TgServerImpl server = TestKit.field(TestKit.frame(ServerTest.class), "server");
		server.registerMessage(new Message("me", "Line1", "at once", ""));
		String[] lines = { "Line1", "Line2" }, want = { titles(server, "Line1"), titles(server, "Line2") };
		AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[2];
		for (int i = 0; i < 2; i++) {
			int k = i;
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 300; n++)
					if (!want[k].equals(titles(server, lines[k])))
						wrong.incrementAndGet();
			});
			threads[i].start();
		}
		for (Thread t : threads)
			t.join();
		assertEquals(0, wrong.get());
	}

	/** A client that the server calls in this JVM; it keeps the last message list. */
	private static class InThisJvm implements TgClient {
		private final String name;
		private ArrayList<Message> lst;

		InThisJvm(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void messageUpdates(ArrayList<Message> lst) {
			this.lst = lst;
		}

		public void setTime(long l) { }

		public void setTgBlockList(ArrayList<TgBlock> lst) { }

		public void setRailwayLine(RailwayLine railwayLine) { }
	}

	/** The titles of the open messages that the server sends for the line, as a new client chooses it. */
	private static String titles(TgServerImpl server, String lineId) {
		InThisJvm c = new InThisJvm("query");
		try {
			server.getRailwayLine(c, lineId);
		} catch (RemoteException e) {
			return e.toString();
		}
		return c.lst == null ? "none" : titles(c.lst);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Message> messages() {
		return (ArrayList<Message>) got.getOrDefault("messageUpdates", new ArrayList<Message>());
	}

	private static String titles() {
		return titles(messages());
	}

	private static String titles(ArrayList<Message> lst) {
		TreeSet<String> t = new TreeSet<>();
		for (Message m : lst)
			t.add(m.getTitle());
		return t.toString();
	}
}
