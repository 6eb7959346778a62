/*
 * Stops the server and starts it again under a connected client. main starts the server, blocks on
 * standard input, then posts WINDOW_CLOSING to every frame. The test runs it as a child JVM so a
 * written newline shuts it down like a user closing the window. The in-process client frame must
 * turn its indicator red, grey its panel and throw RemoteException. After a second server process
 * starts on the same Derby home, it must turn green again and still serve a message posted before
 * the shutdown. Both child processes are destroyed in finally whatever the outcome.
 */
package server.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static util.TestKit.edt;
import static util.TestKit.field;
import static util.TestKit.find;
import static util.TestKit.waitFor;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;

import org.junit.Test;

import client.model.TgClientImpl;
import client.model.TgClientListener;
import client.view.TgPanel;
import client.view.TrainGraph;
import server.db.Message;
import util.Indicator;
import util.TestKit;

public class RestartTest {

	/** Starts the server, and closes its window when a line comes on the standard input. */
	public static void main(String[] args) throws Exception {
		ServerTest.main(args);
		// Returns once any byte arrives, such as the newline that the test writes.
		System.in.read();
		for (Frame f : Frame.getFrames())
			Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
	}

	@Test
	public void closingShutsTheNotesDownAndTheClientReconnectsToTheNextStart() throws Exception {
		File home = TestKit.derbyHome();
		// second stays null until started, so finally destroys only what exists.
		Process first = start(home, RestartTest.class), second = null;
		try {
			TrainGraph.main(new String[0]);
			TrainGraph tg = TestKit.frame(TrainGraph.class);
			Indicator indicator = find(tg, Indicator.class, null);
			TgPanel panel = field(tg, "tgPanel");
			JComboBox<?> lines = find(tg, JComboBox.class, null);
			waitFor("the line list", () -> lines.getItemCount() == 2);
			edt(() -> lines.setSelectedItem("Line1"));
			assertEquals(Color.green, indicator.getBackground());
			// While connected, the panel's corner pixel is white.
			assertEquals(Color.white.getRGB(), TestKit.paint(panel).getRGB(2, 2));

			Map<String, Object> got = new ConcurrentHashMap<>();
			// A second client that records its callbacks and posts a message to be looked for
			// after the restart.
			TgClientImpl client = new TgClientImpl();
			client.setTgClientListener(TestKit.recorder(TgClientListener.class, got));
			waitFor("the client", () -> got.containsKey("railwayLineListFound"));
			client.registerMessage(new Message(client.getId(), "Line1", "kept", ""));

			first.getOutputStream().write('\n');
			first.getOutputStream().flush();
			assertTrue(first.waitFor(20, TimeUnit.SECONDS));
			// The child exits on its own with status 0.
			assertEquals(0, first.exitValue());
			// Derby logs its shutdown in derby.log under the shared home.
			assertTrue(new String(Files.readAllBytes(new File(home, "derby.log").toPath())).contains("Shutting down"));
			waitFor("the red indicator", () -> Color.red.equals(indicator.getBackground()));
			// While disconnected, the corner pixel turns light grey.
			assertEquals(Color.lightGray.getRGB(), TestKit.paint(panel).getRGB(2, 2));
			// The frame's client now fails remote calls with RemoteException.
			assertThrows(RemoteException.class, () -> TestKit.<TgClientImpl>field(tg, "client").registerMessage(null));

			// Cleared so the wait below sees a line list delivered after the reconnect.
			got.remove("railwayLineListFound");
			// Started directly as ServerTest on the same home, so it reopens the database the
			// first process used.
			second = start(home, ServerTest.class);
			waitFor("the green indicator", () -> Color.green.equals(indicator.getBackground()));
			assertEquals(Color.white.getRGB(), TestKit.paint(panel).getRGB(2, 2));
			waitFor("the client", () -> got.containsKey("railwayLineListFound"));
			client.getRailwayLine("Line1");
			// The recorded messages hold only the one posted before the restart, so it survived
			// the shutdown.
			ArrayList<?> kept = (ArrayList<?>) got.get("messageUpdates");
			assertEquals(1, kept.size());
			assertEquals("kept", ((Message) kept.get(0)).getTitle());
		} finally {
			first.destroy();
			if (second != null)
				second.destroy();
		}
	}

	private static Process start(File home, Class<?> main) throws Exception {
		// A child JVM on the same class path, with the test's Derby home and RMI bound to the
		// loopback address; its output goes to a file in the home named after the class.
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Dderby.system.home=" + home,
				"-Djava.rmi.server.hostname=127.0.0.1", main.getName())
				.redirectErrorStream(true).redirectOutput(new File(home, main.getSimpleName() + ".out")).start();
	}
}
