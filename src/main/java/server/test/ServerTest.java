/*
 * Runs a train graph server inside a Swing window that logs its events. The constructor creates
 * the server with this frame as its listener, then seeds it with two railway lines and a list of
 * generated blocks before showing the window. Server start, client registration, client expiry and
 * server messages all arrive through the listener methods and are appended to one text area.
 * Closing the window shuts the server down before the process exits.
 */
package server.test;

import client.model.TgClient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import server.model.LineStop;
import server.model.RailwayLine;
import server.model.TgBlock;
import server.model.TgServerImpl;
import server.model.TgServerListener;

public class ServerTest extends JFrame implements TgServerListener {

	/**
	 * Holds the whole log; the startup error path also reuses it to show the stack trace.
	 */
	private JTextArea area = new JTextArea(20, 50);

	private TgServerImpl server;

	private ArrayList<TgBlock> blocks = new ArrayList<TgBlock>();


	private ServerTest() {
		super("TgServer Test");
		try {
			server = new TgServerImpl(this);
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.println("Error in starting the Train Graph Server\n");
			pw.printf("Exception: %s\n\n", e.getClass().getCanonicalName());
			e.printStackTrace(pw);
			pw.close();
			area.setText(sw.toString());
			JOptionPane.showMessageDialog(null, new JScrollPane(area));
			System.exit(0);
		}

		initTimetable();

		add(new JScrollPane(area));
		// Disabling the default close lets the listener below shut the server down first; any
		// error from shutdown is ignored so that exit still happens.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				try { server.shutdown(); } catch (Exception e1) { }
				dispose();
				System.exit(0);
			}
		});
		pack();
		setVisible(true);
	}


	public void initTimetable() {
		RailwayLine line1 = getLine1();
		server.addRailwayLine(line1);
		RailwayLine line2 = getLine2();
		server.addRailwayLine(line2);

		Random rand = new Random();
		// Minimum travel time is 240 to 359 for Line1 and 180 to 269 for Line2, each below its
		// fixed maximum.
		initBlocks(line1, 7200, 60, (240 + rand.nextInt(120)), 420);
		initBlocks(line2, 7200, 60, (180 + rand.nextInt(90)), 300);
		// All blocks for both lines are handed over in one call, after both lines are added.
		server.setTgBlocks(blocks);
	}

	@Override
	public void tgServerStarted() {
		appendInfo("Train graph server Started");
	}

	@Override
	public void tgClientRenewed(TgClient client) { }

	@Override
	public void tgClientRegistered(TgClient client) {
		StringBuffer sb;
		try {
			// The name comes from a remote call; if that call fails the client is logged as
			// Unknown.
			sb = new StringBuffer(client.getName());
		} catch (RemoteException e) {
			sb = new StringBuffer("Unknown");
		}
		sb.append(" registered");
		appendInfo(sb.toString());
	}

	@Override
	public void tgClientExpired(TgServerImpl.RegRecord record) {
		StringBuffer sb = new StringBuffer(record.getClientName());
		sb.append(" expired");
		appendInfo(sb.toString());
	}

	/**
	 * Rebuilds the full text and moves the caret to its end so the newest line stays in view.
	 */
	private void appendInfo(String string) {
		StringBuffer sb = new StringBuffer(area.getText());
		sb.append("\n");
		sb.append(string);
		area.setText(sb.toString());
		area.setCaretPosition(sb.length());
	}

	/**
	 * Adds one block plus seven clones, eight per line, each cloned from the one before. The step
	 * is one eighth of the time from startTime to the end of the dwell at the second trip's
	 * arrival: arrival 7500, dwell 60, start 7200 gives 360 / 8 = 45, and integer division drops
	 * any remainder.
	 */
	public void initBlocks(RailwayLine line, int startTime, int dwellTime, int minTime2tvl, int maxTime2tvl) {
		TgBlock blk = new TgBlock(line, minTime2tvl, maxTime2tvl, dwellTime, startTime);
		blocks.add(blk);

		int dw = blk.getTrips().get(1).getArrivalTime() + dwellTime - startTime;
		dw /= 8;
		for(int i = 0; i < 7; i++) {
			blk = blk.clone(dw);
			blocks.add(blk);
		}
	}

	private RailwayLine getLine1() {
		ArrayList<LineStop> stops = new ArrayList<LineStop>();
		stops.add(new LineStop("st1", 1));
		stops.add(new LineStop("st2", 2));
		stops.add(new LineStop("st3", 3));
		stops.add(new LineStop("st4", 4));
		stops.add(new LineStop("st5", 5));
		stops.add(new LineStop("st6", 6));

		return new RailwayLine("Line1", stops);
	}

	private RailwayLine getLine2() {
		ArrayList<LineStop> stops = new ArrayList<LineStop>();
		stops.add(new LineStop("st7", 1));
		stops.add(new LineStop("st8", 2));
		stops.add(new LineStop("st9", 3));
		// Stops st2 to st5 are shared with Line1, where they have the numbers 2 to 5 instead of 4
		// to 7.
		stops.add(new LineStop("st2", 4));
		stops.add(new LineStop("st3", 5));
		stops.add(new LineStop("st4", 6));
		stops.add(new LineStop("st5", 7));
		stops.add(new LineStop("st10", 8));
		stops.add(new LineStop("st11", 9));
		stops.add(new LineStop("st12", 10));

		return new RailwayLine("Line2", stops);
	}

	public static void main(String[] args) {
		Properties props = System.getProperties();
		// Set before the constructor creates the server; one given on the command line is kept.
		props.setProperty("derby.system.home", props.getProperty("derby.system.home", "c:/gTg/server"));
		new ServerTest();
	}

	@Override
	public void tgServerMessage(String message) {
		StringBuffer sb = new StringBuffer(area.getText());
		sb.append("\n");
		sb.append(message);
		area.setText(sb.toString());
		area.setCaretPosition(sb.length());
	}
}
