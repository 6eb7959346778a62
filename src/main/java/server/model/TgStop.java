package server.model;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * A train graph stop is described by the time a train stops at the stop, 
 * the length of time the train spends at the stop, and the location of the 
 * stop.
 *
 */
public class TgStop implements Serializable {
	private final String stopId;
	private int arrivalTime;
	private int dwellTime;
	
	public TgStop(String stopId) {
		this.stopId = stopId;
	}
	
	/**
	 * Create the stop at the indicated location, that the train will reach at
	 * the given time and stay for the given duration.
	 */
	public TgStop(String stopId, int arrivalTime, int dwellTime) {
		this.stopId = stopId;
		this.arrivalTime = arrivalTime;
		this.dwellTime = dwellTime;
	}

	/**
	 * @return the arrivalTime
	 */
	public int getArrivalTime() {
		return arrivalTime;
	}

	/**
	 * @param arrivalTime the arrivalTime to set
	 */
	public void setArrivalTime(int arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	/**
	 * @return the dwellTime
	 */
	public Integer getDwellTime() {
		return dwellTime;
	}

	/**
	 * @param dwellTime the dwellTime to set
	 */
	public void setDwellTime(int dwellTime) {
		this.dwellTime = dwellTime;
	}

	/**
	 * @return the stopId
	 */
	public String getStopId() {
		return stopId;
	}
	
	@Override
	public String toString() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.printf("%10s %7d %7d",  stopId, arrivalTime, dwellTime);
		pw.close();
		return sw.toString();
	}
}
