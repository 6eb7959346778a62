/*
 * Describes a railway line as an id and an ordered list of stops, serializable so the server can
 * send it to clients.
 */
package server.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RailwayLine implements Serializable {
	private final String lineId;
	private final List<LineStop> stops;

	public RailwayLine(String lineId, ArrayList<LineStop> stops) {
		this.lineId = lineId;
		// The wrapper blocks changes made through getStops, but it is a view, so later changes to
		// the passed list still show through.
		this.stops = Collections.unmodifiableList(stops);
	}

	public String getLineId() {
		return lineId;
	}

	public List<LineStop> getStops() {
		return stops;
	}

	public int getStopNumber() {
		return stops.size();
	}
}
