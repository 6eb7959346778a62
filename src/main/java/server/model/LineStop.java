/*
 * Holds one stop of a railway line, its id and a vertical position, and is serializable for RMI.
 */
package server.model;

import java.io.Serializable;

public class LineStop implements Serializable {
	private final String stopId;
	private final int yPosition;

	public LineStop(String stopId, int yPosition) {
		this.stopId = stopId;
		this.yPosition = yPosition;
	}

	public String getStopId() {
		return stopId;
	}

	public int getyPosition() {
		return yPosition;
	}
}
