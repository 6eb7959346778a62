package server.model;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

/**
 * A train graph block is a collection of trips that 
 * run consecutively for the same train.
 *
 */
public class TgBlock implements Serializable {
	private int r;
	private int g;
	private int b;
	private ArrayList<TgTrip> trips = new ArrayList<TgTrip>();
	
	/**
	 * Initialize the colour of the train block. 
	 */
	public void initColor(Random rand) {
		r = rand.nextInt(128);
		b = rand.nextInt(128);
		g = rand.nextInt(128);
	}
	
	/**
	 * Return the colour of the train block.
	 * @return the colour of the train block
	 */
	public Color getColor() {
		return new Color(r,g,b);
	}
	
	public TgBlock() {}
	
	/**
	 * Instantiate a train block for the given railway line with linked
	 * down and up trips, starting at the given time until the end of the day.
	 */
	public TgBlock(RailwayLine line, int minTime2tvl, int maxTime2tvl, int dwellTime,
			int startTime) {
		int time = startTime;
		TgTrip last = null;
		while (time < 86400) {
			TgTrip dnTrip = new TgTrip(time, line,
					minTime2tvl, maxTime2tvl, dwellTime, true);
			if (last != null) {
				last.setNext(dnTrip.getId());
				dnTrip.setPrev(last.getId());
			}
			trips.add(dnTrip);
			last = dnTrip;
			time = dnTrip.getArrivalTime() + dwellTime;
			TgTrip upTrip = new TgTrip(time, line,
					minTime2tvl, maxTime2tvl, dwellTime, false);
			last.setNext(upTrip.getId());
			upTrip.setPrev(last.getId());
			trips.add(upTrip);
			last = upTrip;
			time = upTrip.getArrivalTime() + dwellTime;
		}
	}
	
	public ArrayList<TgTrip> getTrips() {
		return trips;
	}

	public void setTrips(ArrayList<TgTrip> trips) {
		this.trips = trips;
	}
	
	/**
	 * Create a clone of the trip block with all stops shifted 
	 * by the indicated number of seconds.
	 */
	public TgBlock clone(int dw) {
		TgBlock nb = new TgBlock();
		for (TgTrip trip:trips)
			nb.trips.add(trip.clone(dw));
		return nb;
	}
}
