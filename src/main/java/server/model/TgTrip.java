package server.model;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A train graph trip is described by a line, a sequence of stops along the
 * line and a trip ID.  For a given train, there are ongoing sequences of trips.
 * The previous and next trip IDs link a trip to the trips before and after it
 * for the same train.
 */
public class TgTrip implements Serializable {
	private static int idFac = 0;
	private final String id;
	private final String lineId;
	private String prev;
	private String next;
	private final ArrayList<TgStop> stops;
	
	public TgTrip(String lineId) {
		this.stops = new ArrayList<TgStop>();
		this.lineId = lineId;
		this.id = "T" + new DecimalFormat("0000").format(++idFac);
	}
	
	public TgTrip(String lineId, String id,  ArrayList<TgStop> stops) {
		this.lineId = lineId;
		this.id = id;
		this.stops = stops;
	}

	/**
	 * Create a trip that obeys the minimum inter-stop travel time and the
	 * dwell time, running through the stops of the line in order when
	 * isDown is set and in reverse order otherwise.
	 */
	public TgTrip(int time, RailwayLine rw, int minTime2tvl, int maxTime2tvl, int dwellTime,
			boolean isDown) {
		lineId = rw.getLineId();
		id = "T" + new DecimalFormat("0000").format(++idFac);
		stops = new ArrayList<TgStop>();
		LineStop ls;
		TgStop ts;

		if (isDown) {
			for (int i = 0; i < rw.getStops().size(); i++) {
				ls = rw.getStops().get(i);
				ts = new TgStop(ls.getStopId());
				ts.setArrivalTime(time);
				ts.setDwellTime(dwellTime);
				time += minTime2tvl + dwellTime;
				stops.add(ts);
			}
			return;
		}
		for (int i = rw.getStopNumber() - 1; i >= 0; i--) {
			ls = rw.getStops().get(i);
			ts = new TgStop(ls.getStopId());
			ts.setArrivalTime(time);
			ts.setDwellTime(dwellTime);
			time += minTime2tvl + dwellTime;
			stops.add(ts);
		}
	}

	/**
	 * Return the operational line identifier.
	 */
	public String getLineId() {
		return lineId;
	}
	
	/**
	 * Return the identifier of the previous trip.
	 * @return the previous trip identifier
	 */
	public String getPrev() {
		return prev;
	}
	
	/**
	 * Set the identifier of the previous trip. 
	 * @param prev the prev to set
	 */
	public void setPrev(String prev) {
		this.prev = prev;
	}
	
	/**
	 * Return the identifier of the next trip.
	 * @return the next
	 */
	public String getNext() {
		return next;
	}
	
	/**
	 * Set the identifier of the next trip.
	 * @param next the next to set
	 */
	public void setNext(String next) {
		this.next = next;
	}
	
	/**
	 * Return the trip identifier.
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Return the detailed description of each stop.
	 * @return a list of train stops
	 */
	public ArrayList<TgStop> getStops() {
		return stops;
	}
		
	/**
	 * Return the arrival time at the last stop 
	 */
	public int getArrivalTime() {
		return stops.get(stops.size()-1).getArrivalTime();
	}
	
	/**
	 * Return the time the train exited the first stop.
	 * @return the time the train exited the first stop
	 */
	public int getDepartureTime() {
		TgStop firstStop = stops.get(0);
		return firstStop.getArrivalTime() + firstStop.getDwellTime();
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.printf("TripID = %s, prev = %s, next = %s\n", id, prev, next);
		for (TgStop s:stops) 
			pw.printf("\t%s\n", s);
		pw.close();
		return sw.toString();
	}
	
	/**
	 * Create a clone of the trip with all stops shifted by the
	 * indicated number of seconds.
	 */
	public TgTrip clone(int dw) {
		TgTrip nt = new TgTrip(lineId);
		for (TgStop st:stops) {
			nt.stops.add(new TgStop(st.getStopId(), st.getArrivalTime()+dw, st.getDwellTime()));
		}
		return nt;
	}
	
}
