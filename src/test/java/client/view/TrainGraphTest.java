/*
 * Drives the train graph client end to end against a server started in the same JVM. Setup starts
 * the server and the client frame, then waits until the line box holds its two lines. Each test
 * then acts only through Swing components on the event thread. Tests share one frame, panel and
 * set of check boxes, so each one sets the boxes it relies on rather than trusting an earlier
 * test's state. Pixel checks paint or export the graph and count matching RGB values with
 * TestKit.count. Mouse input is dispatched as synthetic events, followed by a repaint before the
 * panel's geometry is read.
 */
package client.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static util.TestKit.count;
import static util.TestKit.edt;
import static util.TestKit.field;
import static util.TestKit.find;
import static util.TestKit.waitFor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import client.model.TgClient;
import server.model.LineStop;
import server.model.RailwayLine;
import server.model.TgBlock;
import server.model.TgTrip;
import server.test.ServerTest;
import util.TestKit;

public class TrainGraphTest {
	private static TrainGraph tg;
	private static TgPanel panel;

	@BeforeClass
	public static void start() throws Exception {
		TestKit.derbyHome();
		ServerTest.main(new String[0]);
		TrainGraph.main(new String[0]);
		// The frame that TrainGraph.main opened, picked as the first open TrainGraph frame.
		tg = TestKit.frame(TrainGraph.class);
		// Reads the private panel field by reflection, so the tests can call its coordinate
		// methods directly.
		panel = field(tg, "tgPanel");
		waitFor("the line list", () -> find(tg, JComboBox.class, null).getItemCount() == 2);
	}

	@Test
	public void connectsAndChoosingALineTitlesTheWindow() throws Exception {
		choose("Line1");
		assertEquals("Train Graph - Line1", tg.getTitle());
		assertTrue(find(tg, JButton.class, "message").isEnabled());
	}

	@Test
	public void timebarFollowsTheServerClockAndTheBoxHidesIt() throws Exception {
		choose("Line1");
		check("Timebar", true);
		Calendar c = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:05 gives 845, in the same unit that time2x takes.
		double now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// Passes once the current minute maps to an x inside the shown span, between the left
		// margin and the right edge.
		waitFor("the clock in the window", () -> panel.time2x(now) > panel.getxOff() && panel.time2x(now) < panel.getxMax());
		assertTrue(count(export(), 0, 1200, TrainGraphTest::band) > 0);
		check("Timebar", false);
		assertEquals(0, count(export(), 0, 1200, TrainGraphTest::band));
	}

	@Test
	public void stopNamesAndExclusiveBoxes() throws Exception {
		choose("Line1");
		check("Timebar", false);
		check("Stop Name", false);
		screen();
		// With stop names hidden, the left margin is 20 px; the names widen it.
		assertEquals(20, panel.getxOff());
		check("Stop Name", true);
		screen();
		assertTrue(panel.getxOff() > 20);
		check("Exclusive", false);
		int all = count(export(), 0, 1200, TrainGraphTest::coloured);
		check("Exclusive", true);
		int line1 = count(export(), 0, 1200, TrainGraphTest::coloured);
		check("Exclusive", false);
		// Exclusive must drop the coloured pixel count below 80 % of the count taken with every
		// line drawn.
		assertTrue(line1 + " of " + all, line1 < all * 0.8);
	}

	@Test
	public void dragPansALatticeAStepAndTheWheelZooms() throws Exception {
		choose("Line1");
		showFrom(600);
		// Width in pixels of ten minutes, one lattice step.
		double lattice = panel.time2x(610) - panel.time2x(600);
		drag(200);
		// A 200 px drag to the right moves minute 600 exactly one lattice step right of the left
		// edge.
		assertEquals(panel.getxOff() + lattice, panel.time2x(600), 1e-6);
		wheel(1, 20);
		// Twenty wheel steps with rotation 1 leave minute 620 on the right edge, and twenty steps
		// the other way leave minute 770 there.
		assertEquals(panel.getxMax(), panel.time2x(620), 1e-6);
		wheel(-1, 20);
		assertEquals(panel.getxMax(), panel.time2x(770), 1e-6);
	}

	@Test
	public void exportHoldsEveryTripOfTheWindowInItsBlockColour() throws Exception {
		choose("Line1");
		showFrom(600);
		check("Exclusive", true);
		BufferedImage img = export();
		check("Exclusive", false);
		// The exported image is 1200 by 850 whatever the panel's own size is.
		assertEquals(1200, img.getWidth());
		assertEquals(850, img.getHeight());
		// Line1's trips run on up to the frame's right edge at x = 1180.
		assertTrue(count(img, 1170, 1180, TrainGraphTest::coloured) > 50);
		// The panel colours the blocks in order from Random(0); Line1's are the first eight.
		Random rand = new Random(0);
		// Re-deals the same Random(0) sequence, so block i gets the colour the panel gave its i-th
		// block; each colour must cover more than 50 pixels once blended with white.
		for (int i = 0; i < 8; i++) {
			TgBlock b = new TgBlock();
			b.initColor(rand);
			Color c = b.getColor();
			assertTrue("block " + i, count(img, 0, 1200, p -> onRay(p, c)) > 50);
		}
	}

	@Test
	public void editHighlightsTheTripUnderThePointer() throws Exception {
		choose("Line1");
		showFrom(600);
		TgTrip trip = null;
		// Departure times are in seconds since midnight, so this range picks a Line1 trip from st1
		// leaving between 10:10 (36600 s) and about 11:06 (40000 s).
		for (TgBlock b : TestKit.<ArrayList<TgBlock>>field(panel, "tgBlockList"))
			for (TgTrip t : b.getTrips())
				if (trip == null && t.getLineId().equals("Line1") && t.getStops().get(0).getStopId().equals("st1")
						&& t.getDepartureTime() > 36600 && t.getDepartureTime() < 40000)
					trip = t;
		// Halfway in time between leaving the first stop and reaching the second; the division by
		// 60d converts seconds to the minutes that time2x takes.
		int x = (int) ((panel.time2x(trip.getDepartureTime() / 60d) + panel.time2x(trip.getStops().get(1).getArrivalTime() / 60d)) / 2);
		// Halfway between the rows of stop positions 1 and 2, so (x, y) lies on the trip's first
		// leg.
		int y = (int) ((panel.pos2y(1) + panel.pos2y(2)) / 2);
		click(tg, "edit");
		move(x, y);
		assertNotNull(field(panel, "selectedTgTrip"));
		// Moving off the trip clears the highlight.
		move(2, 2);
		assertNull(field(panel, "selectedTgTrip"));
		move(x, y);
		// Turning edit off clears the selection, and moving afterwards no longer selects anything.
		click(tg, "edit");
		assertNull(field(panel, "selectedTgTrip"));
		move(x, y);
		assertNull(field(panel, "selectedTgTrip"));
	}

	@Test
	public void messagesArePostedListedAndResolved() throws Exception {
		choose("Line1");
		JButton mailbox = find(tg, JButton.class, "mailbox");
		assertFalse(mailbox.isEnabled());
		// A cancelled editor posts nothing, which is why only one row appears below.
		post("ignored", "cancel");
		post("Signal fault", "ok");
		waitFor("the mailbox", mailbox::isEnabled);
		click(tg, "mailbox");
		MessageListDialog dialog = field(tg, "messageListDialog");
		assertTrue(dialog.isVisible());
		JTable table = find(dialog, JTable.class, null);
		assertEquals(1, table.getRowCount());
		// Column 2 of the message table holds the title.
		assertEquals("Signal fault", table.getValueAt(0, 2));
		edt(() -> table.setRowSelectionInterval(0, 0));
		// Selecting the row shows that message's body in the dialog's text area.
		assertEquals("st3 signal stuck", find(dialog, JTextArea.class, null).getText());
		click(dialog, "resolve");
		// Resolving the only message closes the list and disables the mailbox again.
		waitFor("the list to empty", () -> !dialog.isVisible() && !mailbox.isEnabled());
	}

	@Test
	public void aNewCopyOfTheShownLineIsDrawn() throws Exception {
		choose("Line1");
		ArrayList<LineStop> stops = new ArrayList<>(Arrays.asList(new LineStop("st1", 1), new LineStop("st6", 2)));
		TgClient client = field(tg, "client");
		RailwayLine other = new RailwayLine("Line2", stops), copy = new RailwayLine("Line1", stops);
		// A line with a different id from the one shown must not replace the panel's line; the
		// half-second sleep gives any update time to arrive.
		client.setRailwayLine(other);
		Thread.sleep(500);
		assertNotSame(other, field(panel, "railwayLine"));
		client.setRailwayLine(copy);
		// A new object with the shown line's id does replace it, compared by identity.
		waitFor("the copy", () -> field(panel, "railwayLine") == copy);
	}

	private static void choose(String lineId) throws Exception {
		edt(() -> find(tg, JComboBox.class, null).setSelectedItem(lineId));
	}

	private static void click(Container c, String text) throws Exception {
		edt(() -> find(c, AbstractButton.class, text).doClick());
	}

	private static void check(String box, boolean on) throws Exception {
		edt(() -> {
			// Clicks only when the state differs, so the box's listeners fire as they do for a
			// user click and a repeated call changes nothing.
			if (find(tg, JCheckBox.class, box).isSelected() != on)
				find(tg, JCheckBox.class, box).doClick();
		});
	}

	private static BufferedImage screen() throws Exception {
		return TestKit.paint(panel);
	}

	/** Clicks "export", chooses a file under target/ and reads what it writes. */
	private static BufferedImage export() throws Exception {
		// Deleted first so that waiting for the file to exist sees this export's write.
		File file = new File("target/tg.png").getAbsoluteFile();
		file.delete();
		// Queued rather than run with edt, so this thread is not held while the click's chooser is
		// open.
		EventQueue.invokeLater(() -> find(tg, JButton.class, "export").doClick());
		JFileChooser chooser = showing(JFileChooser.class);
		edt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		waitFor("the export", file::exists);
		// The empty task returns only after the event thread has finished the work queued before
		// it, so a write made on that thread is complete before the file is read.
		edt(() -> { });
		BufferedImage img = ImageIO.read(file);
		file.delete();
		return img;
	}

	/** Pans with the timebar hidden until the window starts at the given minute. */
	private static void showFrom(int minute) throws Exception {
		check("Timebar", false);
		screen();
		// Drags left while the minute lies right of the left edge, then right while it lies left
		// of it; the 0.5 px slack lets a fractional x count as on the edge.
		while (panel.time2x(minute) > panel.getxOff() + 0.5)
			drag(-1);
		while (panel.time2x(minute) < panel.getxOff() - 0.5)
			drag(1);
	}

	private static void drag(int dx) throws Exception {
		// Press, drag and release all at the panel's centre height, offset by dx horizontally; the
		// repaint afterwards updates the geometry that tests read.
		int x = panel.getWidth() / 2, y = panel.getHeight() / 2;
		edt(() -> {
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, 0, x + dx, y, 1, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, x + dx, y, 1, false));
		});
		screen();
	}

	private static void wheel(int rotation, int times) throws Exception {
		// One event per step, each on the event thread; the sign of rotation sets the zoom
		// direction.
		for (int i = 0; i < times; i++)
			edt(() -> panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 100, 0, false,
					MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation)));
		screen();
	}

	private static void move(int x, int y) throws Exception {
		// A move with no buttons down, as the edit highlight test needs.
		edt(() -> panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
	}

	/** Opens the editor with "message", fills it in and closes it with the given button. */
	private static void post(String title, String button) throws Exception {
		// Queued like the export click, so the editor can open without holding this thread.
		EventQueue.invokeLater(() -> find(tg, JButton.class, "message").doClick());
		MessageEditor editor = showing(MessageEditor.class);
		edt(() -> {
			find(editor, JTextField.class, null).setText(title);
			find(editor, JTextArea.class, null).setText("st3 signal stuck");
			find(editor, AbstractButton.class, button).doClick();
		});
	}

	/** Waits for a showing window that is, or holds, a component of the type. */
	private static <T extends Component> T showing(Class<T> type) throws Exception {
		ArrayList<T> found = new ArrayList<>();
		// Nulls from windows without a match are dropped, so the list becomes non-empty only once
		// a match is showing, and the first match is returned.
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					found.add(type.isInstance(w) ? type.cast(w) : find(w, type, null));
			found.removeIf(c -> c == null);
			return !found.isEmpty();
		});
		return found.get(0);
	}

	/** Neither white nor a grey of the grid, the frame or the names. */
	private static boolean coloured(int p) {
		// p is 24-bit RGB; a pixel counts when red or green differs from blue, so 0x808080 is
		// rejected and 0xFF0000 is accepted.
		return (p >> 16) != (p & 255) || (p >> 8 & 255) != (p & 255);
	}

	/** The translucent timebar band over the white background. */
	private static boolean band(int p) {
		// Green and blue at 255 and red within 2 of 204, e.g. 0xCCFFFF.
		return (p & 0xffff) == 0xffff && Math.abs((p >> 16) - 204) < 3;
	}

	/** Whether the pixel is the colour c drawn partly over white, as antialiasing leaves it. */
	private static boolean onRay(int p, Color c) {
		int[] px = { p >> 16 & 255, p >> 8 & 255, p & 255 }, cc = { c.getRed(), c.getGreen(), c.getBlue() };
		// k is the channel where c is darkest, which gives the most exact estimate of how much of
		// c covers the pixel.
		int k = 0;
		for (int i = 1; i < 3; i++)
			if (cc[i] < cc[k])
				k = i;
		// Coverage from the blend px = 255 - a(255 - c): for c = (50, 100, 200) and pixel (100,
		// 139, 214), a = 155 / 205 ≈ 0.76.
		double a = (255d - px[k]) / (255 - cc[k]);
		for (int i = 0; i < 3; i++)
			if (a < 0.5 || Math.abs(255 - a * (255 - cc[i]) - px[i]) > 4)
				return false;
		return true;
	}
}
