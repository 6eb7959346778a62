/*
 * Draws a train graph in a Swing panel: stops are horizontal lines placed by their y position,
 * time runs left to right, and each trip is a polyline through its stop times. setRailwayLine
 * builds the stop lookup and the y range, and setBlockList supplies the trips. Each paint calls
 * init for a fresh offscreen image, then prepare (rescale, frame, trips, time bar), then copies
 * that image to the screen. rescale sets the frame corners and pixel ratios that time2x and pos2y
 * read, so it must run before any trip is drawn. Mouse drags shift timeOffset, the wheel changes
 * windowLength, and updateTime moves the time bar.
 */
package client.view;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import server.model.LineStop;
import server.model.RailwayLine;
import server.model.TgBlock;
import server.model.TgStop;
import server.model.TgTrip;

import util.Util;

public class TgPanel extends JPanel {
	// Layout;
	private Insets insets = new Insets(0, 0, 0, 0);
	/**
	 * Margin between the edge of the drawn image and the chart frame. setStopNameVisible widens
	 * the left side to fit the longest stop id.
	 */
	private Insets innerInsets = new Insets(20, 20, 20, 20);
	private int ws = 10; // lattice width (minutes)
	private int timeOffset = 300; // starting time (5:00AM)
	private int windowLength = 12; // 02 hours long
	/**
	 * Computed once at construction, so later wheel changes to windowLength do not move it.
	 */
	private int tbPosition = windowLength / 4;
	/**
	 * Tolerance in lattices either side of tbPosition before adjustTimebar recentres the window.
	 */
	private double tbLimit = 1;

	// Geometric
	private int width;
	private int height;
	private Image offscreenImg;
	private Graphics2D og;
	/**
	 * Pixel x of the frame's left edge in the image, set by rescale.
	 */
	private int xOff;
	/**
	 * Pixel y of the frame's bottom edge; pixel y grows downward.
	 */
	private int yOff;
	private double yRatio;
	private double xRatio;
	private double xMax;
	/**
	 * Pixel y of the frame's top edge, which is numerically smaller than yOff.
	 */
	private double yMax;

	// Mouse events;
	protected Integer mouseXRef;
	private float tripLineWd = 0.5f;
	private float frameLineWd = 1.20f;
	private float stLineWd = 0.1f;
	private boolean timebarVisible = true;
	private boolean stopNameVisible = true;
	private boolean exclusive = false;
	private RailwayLine railwayLine;
	private HashMap<String, LineStop> lineStopMap;
	/**
	 * Current time in minutes since midnight, with seconds as a fraction.
	 */
	private double time;
	private int minYPosition;
	private int maxYPosition;
	private ArrayList<TgBlock> tgBlockList;
	private boolean connected;
	private TgTrip selectedTgTrip;
	private boolean editable;
	/**
	 * Each trip mapped to the clipped path drawn on the last pass, used for hover hit-testing.
	 */
	private HashMap<TgTrip, Path2D> tripPaths = new HashMap<>();

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		if (!editable) {
			// Dropping the selection removes the vertex circles on the next repaint.
			selectedTgTrip = null;
			removeMouseMotionListener(editMouseMotionListener);
		} else {
			addMouseMotionListener(editMouseMotionListener);
		}
		repaint();
	}

	private MouseMotionListener editMouseMotionListener = new MouseMotionAdapter() {
		@Override
		public void mouseMoved(MouseEvent e) {
			// Selects the drawn trip within 3 px of the pointer, or none.
			TgTrip found = null;
			// A 6 px stroke around each path gives a hit area of 3 px on each side of the line.
			BasicStroke near = new BasicStroke(6f);
			// When several paths overlap the pointer, the last one in map iteration order wins.
			for (TgTrip trip : tripPaths.keySet()) {
				if (near.createStrokedShape(tripPaths.get(trip))
						.contains(e.getX() - insets.left, e.getY() - insets.top)) {
					found = trip;
				}
			}
			// Repaints only when the hovered trip actually changes.
			if (found != selectedTgTrip) {
				selectedTgTrip = found;
				repaint();
			}
		}
	};

	public boolean isTimebarVisible() {
		return timebarVisible;
	}

	public boolean isStopNameVisible() {
		return stopNameVisible;
	}

	public boolean isExclusive() {
		return exclusive;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
		repaint();
	}

	public void setStopNameVisible(boolean stopNameVisible) {
		this.stopNameVisible = stopNameVisible;
		if (railwayLine == null) {
			return;
		}
		if (stopNameVisible) {
			String str = null;
			for (LineStop s : railwayLine.getStops()) {
				// Picks the longest stop id; on equal lengths the first one found is kept.
				if (str == null || str.length() < s.getStopId().length()) str = s.getStopId();
			}
			FontMetrics fm = getGraphics().getFontMetrics();
			int wd = fm.stringWidth(str);
			// The longest name is measured with the panel's current font, and its width is added
			// to the left inner inset.
			this.innerInsets = new Insets(20, 20 + wd, 20, 20);
		} else {
			this.innerInsets = new Insets(20, 20, 20, 20);
		}
		init();
		repaint();
	}

	public int getxOff() {
		return xOff;
	}

	public double getxMax() {
		return xMax;
	}

	public TgPanel() {
		// Get insets (Borders)
		Insets is = this.getInsets();
		// Border insets are read once here, so a border set after construction is not included.
		insets = new Insets(this.insets.top + is.top, this.insets.left + is.left, this.insets.bottom + is.bottom,
				this.insets.right + is.right);

		// Implements resize listener;
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				init();
				repaint();
			}
		});

		// Implements mouse listener
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// Vertically inside means between yMax (top) and yOff (bottom).
				if ((x >= xOff) && (x <= xMax) && (y <= yOff) && (y >= yMax)) {
					mouseXRef = x;
					setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					mouseXRef = null;
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Applies any last movement before the drag reference is cleared.
				dragHandler(e);
				mouseXRef = null;
				setCursor(Cursor.getDefaultCursor());
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				dragHandler(e);
			}
		});
		addMouseWheelListener(new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				int cnt = e.getWheelRotation();
				// Rolling toward the user narrows the window, down to 3 lattices (30 minutes);
				// rolling away widens it, up to 18 lattices (180 minutes).
				if (cnt > 0 && windowLength > 3) {
					windowLength--;
					repaint();
				} else if (cnt < 0 && windowLength < 18) {
					windowLength++;
					repaint();
				}
			}
		});
	}

	/**
	 * Records the smallest and largest stop positions, which rescale and pos2y use to fit the
	 * stops between the frame's top and bottom.
	 */
	public void setRailwayLine(RailwayLine railwayLine) {
		int yMin = Integer.MAX_VALUE;
		int yMax = -Integer.MAX_VALUE;

		// Initialize lineStopMap
		lineStopMap = new HashMap<>();
		for (LineStop s : railwayLine.getStops()) {
			lineStopMap.put(s.getStopId(), s);
			int y = s.getyPosition();
			if (y > yMax) yMax = y;
			if (y < yMin) yMin = y;
		}

		this.minYPosition = yMin;
		this.maxYPosition = yMax;
		this.railwayLine = railwayLine;
		// Reuses the inset logic for the new stop names, which also re-inits and repaints.
		this.setStopNameVisible(this.stopNameVisible);
	}

	/***
	 * (1)Set offscreenImage (2) Clear image;
	 */
	private void init() {
		// Without a line there is nothing to size, and paintComponent shows a prompt instead.
		if (railwayLine == null) {
			return;
		}
		this.width = getWidth() - insets.left - insets.right;
		this.height = getHeight() - insets.top - insets.bottom;
		// createImage can return null before the panel is displayable; og is then left unchanged.
		offscreenImg = createImage(width, height);
		if (offscreenImg != null) {
			og = (Graphics2D) (offscreenImg.getGraphics());
			// The background colour shows the connection state: white when connected, light gray
			// when not.
			if (connected) {
				og.setColor(Color.white);
			} else {
				og.setColor(Color.lightGray);
			}
			og.fillRect(0, 0, width, height);
			og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (this.railwayLine == null) {
			String mes = "Please select the railway line.";
			Graphics2D g2d = (Graphics2D) g;
			Font fontSave = g2d.getFont();
			Color colorSave = g2d.getColor();
			g2d.setFont(new Font("Dialog", Font.BOLD, 28));
			FontMetrics fm = g2d.getFontMetrics();
			g2d.setColor(Color.blue);
			g2d.drawString(mes, (this.getWidth() - fm.stringWidth(mes)) / 2, this.getHeight() / 2);
			g2d.setColor(colorSave);
			g2d.setFont(fontSave);
		} else {
			// The whole image is rebuilt on every paint, so no drawing carries over between
			// paints.
			init();
			prepare();
			g.drawImage(offscreenImg, insets.left, insets.top, this);
		}
	}

	private void prepare() {
		drawCoordinates();
		drawBlocks();
		if (this.timebarVisible) {
			drawTimebar();
		}
	}

	private void drawBlocks() {
		// Cleared on every pass, so only trips drawn this pass can be hovered.
		tripPaths.clear();
		if (tgBlockList == null) return;
		Stroke strokeSave = this.og.getStroke();
		this.og.setStroke(new BasicStroke(this.tripLineWd));
		for (TgBlock block : this.tgBlockList) {
			og.setColor(block.getColor());
			for (TgTrip trip : block.getTrips()) {
				// In exclusive mode only trips belonging to the displayed line are drawn.
				if (this.exclusive && !this.railwayLine.getLineId().equals(trip.getLineId())) continue;
				// Trip times are divided by 60 because time2x expects minutes; for example 18000
				// becomes 300 minutes, which maps to xOff when timeOffset is 300.
				double depTime = trip.getDepartureTime() / 60.0;
				double arvTime = trip.getArrivalTime() / 60.0;
				double x1 = time2x(depTime);
				double x2 = time2x(arvTime);
				// This compares against the width being drawn (the export's too) rather than the
				// frame. drawTrip clips to xOff and xMax itself.
				if ((x1 < 0 || x1 > this.width) && (x2 < 0 || x2 > this.width)) {
					continue;
				}
				drawTrip(trip);
			}
		}
		this.og.setStroke(strokeSave);
	}

	/**
	 * Draws a translucent band 16 px wide with arrow notches at the top and bottom edges, then a
	 * red line at the current time.
	 */
	private void drawTimebar() {
		int arwWdHalf = 3;
		int arwHt = 15;

		double x = time2x(time);
		double x1 = x - 8d;
		double x2 = x + 8d;

		Path2D.Double path = new Path2D.Double();
		path.moveTo(x1, yOff);
		path.lineTo(x - arwWdHalf, yOff);
		path.lineTo(x, yOff - arwHt);
		path.lineTo(x + arwWdHalf, yOff);
		path.lineTo(x2, yOff);
		path.lineTo(x2, yMax);
		path.lineTo(x + arwWdHalf, yMax);
		path.lineTo(x, yMax + arwHt);
		path.lineTo(x - arwWdHalf, yMax);
		path.lineTo(x1, yMax);
		path.closePath();

		Color cSave = og.getColor();
		Stroke strokeSave = og.getStroke();

		og.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
		og.setColor(connected ? Color.cyan : Color.gray);
		og.fill(path);

		// Restores full opacity so the red line is drawn solid.
		og.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		og.setStroke(new BasicStroke(1.0f));
		og.setColor(Color.RED);
		Line2D.Double line = new Line2D.Double(x, yOff, x, yMax);
		og.draw(line);

		og.setStroke(strokeSave);
		og.setColor(cSave);
	}

	/**
	 * Maps minutes to pixels; for example with timeOffset 300 and xRatio 8, time 310 gives xOff +
	 * 80.
	 */
	public double time2x(double timeInMin) {
		return xOff + (timeInMin - timeOffset) * xRatio;
	}

	/***
	 * Draw the chart frame, stop lines and time lines.
	 */
	private void drawCoordinates() {
		if (railwayLine == null) return;
		// Recomputed on every draw so that size, window length or export dimensions take effect.
		this.rescale();

		// Draw chart frame
		Path2D.Double path = new Path2D.Double();
		path.moveTo(xOff, yOff);
		path.lineTo(xOff, yMax);
		path.lineTo(xMax, yMax);
		path.lineTo(xMax, yOff);
		path.closePath();

		og.setStroke(new BasicStroke(frameLineWd));
		og.setColor(Color.gray);
		og.draw(path);

		// Draw stops lines horizontally
		og.setStroke(new BasicStroke(stLineWd));
		FontMetrics fm = og.getFontMetrics();
		for (LineStop s : railwayLine.getStops()) {
			double y = pos2y(s.getyPosition());
			Line2D.Double line = new Line2D.Double(xOff, y, xMax, y);
			og.draw(line);
			if (this.stopNameVisible) {
				String name = s.getStopId();
				// Names are right-aligned so they end 10 px left of the frame.
				float x = innerInsets.left - fm.stringWidth(name) - 10;
				float ty = (float) (y + (fm.getHeight() / 2d) - fm.getDescent());
				Color cSave = og.getColor();
				og.setColor(Color.black);
				og.drawString(name, x, ty);
				og.setColor(cSave);
			}
		}

		// Draw vertical lines
		for (int ot = 0; ot <= windowLength; ot++) {
			int time = timeOffset + ot * ws;
			String timeStr = Util.time2str(time);
			double x = xOff + ot * ws * xRatio;
			drawTimeStr(x, timeStr);
			Line2D.Double line = new Line2D.Double(x, yOff, x, yMax);
			og.draw(line);
		}
	}

	/**
	 * For example, width 1000, horizontal inner insets 20 and 20, and 12 lattices of 10 minutes
	 * give xRatio = 960 / 120 = 8 px per minute.
	 */
	public void rescale() {
		if (railwayLine == null) return;
		int stNum = maxYPosition - minYPosition;
		xRatio = (double) (width - innerInsets.left - innerInsets.right) / (windowLength * ws);
		// Pixels per unit of stop position, so the full position range fills the frame height.
		yRatio = (double) (height - innerInsets.top - innerInsets.bottom) / stNum;
		xOff = innerInsets.left;
		yOff = height - innerInsets.bottom;
		xMax = xOff + xRatio * (windowLength * ws);
		yMax = yOff - yRatio * stNum;
	}

	/**
	 * minYPosition maps to the top edge, and larger positions lie lower; for example, with yMax 20
	 * and yRatio 2, position min + 50 gives y 120.
	 */
	public double pos2y(int yPosition) {
		return yMax + (yPosition - minYPosition) * yRatio;
	}

	/**
	 * Draws each time label twice, once just below the bottom edge and once just above the top
	 * edge, horizontally centred on x.
	 */
	private void drawTimeStr(double x, String timeStr) {
		Color cSave = og.getColor();
		og.setColor(Color.black);
		og.setFont(new Font("Dialog", Font.PLAIN, 10));
		FontMetrics fm = og.getFontMetrics();
		Rectangle2D sb = fm.getStringBounds(timeStr, og);
		og.drawString(timeStr, (float) x - (float) (sb.getWidth()) / 2f,
				(float) ((yOff + sb.getHeight()) - fm.getDescent()));
		og.drawString(timeStr, (float) x - (float) (sb.getWidth()) / 2f, (float) (yMax - fm.getDescent()));
		og.setColor(cSave);
	}

	// Shift the time window by one lattice per drag step
	private void dragHandler(MouseEvent e) {
		if (mouseXRef == null) return;

		int x = e.getX();
		if (x > mouseXRef) {
			// Dragging right shows earlier times. Each event moves the window by exactly one
			// lattice, whatever the distance moved.
			timeOffset -= ws;
			repaint();
		} else if (x < mouseXRef) {
			timeOffset += ws;
			repaint();
		}
		mouseXRef = x;
	}

	public void setTimebarVisible(boolean selected) {
		this.timebarVisible = selected;
		adjustTimebar();
	}

	/**
	 * Renders the chart into a 1200×850 white PNG by swapping og, width and height for the export
	 * image and then restoring them. The export background is always white, whatever the
	 * connection state.
	 */
	public void export(File file) throws IOException {
		Graphics2D ogSave = this.og;
		int widthSave = this.width;
		int heightSave = this.height;

		this.width = 1200;
		this.height = 850;
		BufferedImage exportImg = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_RGB);
		this.og = (Graphics2D) exportImg.getGraphics();
		og.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		og.setColor(Color.white);
		og.fillRect(0, 0, width, height);

		// prepare reads the swapped width and height, so the layout is computed for the export
		// size.
		prepare();

		ImageIO.write(exportImg, "png", file);

		this.width = widthSave;
		this.height = heightSave;
		this.og = ogSave;

		// The next paint rescales back to the panel size.
		repaint();
	}

	public void updateTime(long timeInMs) {
		this.time = t2gt(timeInMs);
		adjustTimebar();
	}

	/**
	 * Uses the default time zone's clock time; for example 13:45:30 gives 825.5.
	 */
	private double t2gt(long timeInMs) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(timeInMs));
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		return hour * 60 + minute + second / 60d;
	}

	public void adjustTimebar() {
		if (timebarVisible) {
			// Recentres when the time leaves the band from ws × (tbPosition − tbLimit) to ws ×
			// (tbPosition + tbLimit) after timeOffset.
			if (time > timeOffset + ws * (tbPosition + tbLimit) || time < timeOffset + ws * (tbPosition - tbLimit)) {
				// Example with ws 10, tbPosition 3 and time 825.5: floor(82.55) × 10 = 820, minus
				// 30 gives 790, so the bar sits three lattices in.
				timeOffset = (int) (Math.floor(time / ws)) * ws - (ws * tbPosition);
			}
		}
		repaint();
	}

	/***
	 * Draw the given trip
	 * 
	 * @param trip
	 */
	private void drawTrip(TgTrip trip) {
		// Builds one point per stop at arrival time, plus a second point at the same height when
		// the train dwells there. Stops not found on the displayed line are skipped.
		List<TgStop> ts = trip.getStops();
		ArrayList<DblPoint> points = new ArrayList<>();
		for (TgStop v : ts) {
			// Find the stop Y position
			LineStop lineStop = lineStopMap.get(v.getStopId());
			if (lineStop == null) {
				continue;
			}
			int yPos = lineStop.getyPosition();

			// Calculate X;
			double vTime = v.getArrivalTime() / 60d;
			double x = time2x(vTime);

			// Calculate Y;
			double y = pos2y(yPos);

			// Add the point
			points.add(new DblPoint(x, y));

			// Calculate X for dwell time;
			Integer dwellTime = v.getDwellTime();
			if (dwellTime > 0) {
				// Dwell time is divided by 60 like the other times, giving the departure point's
				// x.
				double x2 = time2x(vTime + dwellTime / 60d);
				points.add(new DblPoint(x2, y));
			}
		}
		if (points.size() > 0) {
			Path2D.Double path = new Path2D.Double();

			/*** Trimming points to draw graph ***/
			boolean first = true;
			// Clips each segment to the frame horizontally. Segments lying entirely left or
			// entirely right are skipped, and segments crossing an edge are cut at that edge.
			for (int i = 1; i < points.size(); i++) {
				DblPoint p1 = points.get(i - 1);
				DblPoint p2 = points.get(i);
				if ((p1.x < xOff && p2.x < xOff) || (p1.x > xMax && p2.x > xMax)) {
					continue;
				} else {
					DblPoint pLeft = p1;
					DblPoint pRight = p2;
					if (p1.x < xOff && p2.x > xOff) { // Crossing left
						// Linear interpolation; for example p1 (0, 100), p2 (40, 140) and xOff 20
						// give (20, 120).
						double my = p1.y + ((p2.y - p1.y) / (p2.x - p1.x)) * (xOff - p1.x);
						pLeft = new DblPoint(xOff, my);
					}
					if (p1.x < xMax && p2.x > xMax) { // Crossing right
						double my = p1.y + ((p2.y - p1.y) / (p2.x - p1.x)) * (xMax - p1.x);
						pRight = new DblPoint(xMax, my);
					}

					// Only the first kept segment starts with moveTo; every kept segment adds its
					// right end with lineTo.
					if (first) {
						first = false;
						path.moveTo(pLeft.x, pLeft.y);
					}
					path.lineTo(pRight.x, pRight.y);
				}
			}

			og.setStroke(new BasicStroke(tripLineWd));
			og.draw(path);
			// Stores the clipped path for the hover test in editMouseMotionListener.
			tripPaths.put(trip, path);

			// Display trip name
			DblPoint p0 = null;
			// Labels the trip on its first segment that changes height, skipping horizontal dwell
			// segments.
			for (DblPoint p1 : points) {
				if (p0 == null) {
					p0 = p1;
				} else if (p1.y != p0.y) {
					// Find first non-horizontal segment to draw
					drawTripName(trip, p0.x, p0.y, p1.x, p1.y);
					break;
				} else {
					p0 = p1;
				}
			}

			// Highlight selected trip to allow edition
			if (trip.equals(selectedTgTrip)) {
				// Circles every unclipped vertex, including any that lie outside the frame.
				for (DblPoint dp : points) {
					Ellipse2D.Double cir = new Ellipse2D.Double(dp.x - 2, dp.y - 2, 4, 4);
					og.draw(cir);
				}
			}

		}
	}

	/**
	 * Moves the origin to the segment midpoint and rotates it to the segment angle, draws the trip
	 * id centred just above the line, then undoes both transforms.
	 */
	public void drawTripName(TgTrip trip, double x0, double y0, double x1, double y1) {
		double mx = (x1 + x0) / 2;
		double my = (y1 + y0) / 2;
		double theta = Math.atan2(y1 - y0, x1 - x0);

		og.translate(mx, my);
		og.rotate(theta);

		Font fontSave = og.getFont();
		og.setFont(new Font("Dialog", Font.PLAIN, 12));
		FontMetrics fm = og.getFontMetrics();
		og.drawString(trip.getId(), -(float) (fm.stringWidth(trip.getId()) / 2d), -fm.getDescent());

		og.rotate(-theta);
		og.translate(-mx, -my);

		og.setFont(fontSave);
	}

	public void setBlockList(ArrayList<TgBlock> list) {
		this.tgBlockList = list;

		// Initialize trip color
		Random rand = new Random(0);
		for (TgBlock b : list) {
			b.initColor(rand);
		}

		repaint();
	}

	public void setConnectionStatus(boolean connected) {
		// The background colour chosen in init and the time bar colour both depend on this flag.
		this.connected = connected;
		this.repaint();
	}
}
