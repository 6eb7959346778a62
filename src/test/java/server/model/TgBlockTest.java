/*
 * Checks the trips that a TgBlock lays out over a three-stop RailwayLine. From a first arrival at
 * 7200 s, stops come every 360 s, which is 300 s plus the 60 s dwell. The down trip is followed by
 * an up trip over the stops reversed, and further trips alternate in the same way. Consecutive
 * trips are linked both ways by id and start one dwell after the previous arrival, until the day
 * ends at 86400 s. The second test shifts every stop of a clone by 57 s and keeps the stop ids and
 * dwells.
 */
package server.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class TgBlockTest {

	@Test
	public void blockRunsLinkedDownAndUpTripsUntilTheEndOfTheDay() {
		RailwayLine line = new RailwayLine("L", new ArrayList<>(Arrays.asList(
				new LineStop("a", 1), new LineStop("b", 2), new LineStop("c", 3))));
		// Times are seconds since midnight.
		ArrayList<TgTrip> trips = new TgBlock(line, 300, 420, 60, 7200).getTrips();

		TgTrip down = trips.get(0), up = trips.get(1);
		assertEquals("[a 7200 60, b 7560 60, c 7920 60]", stops(down));
		// The up trip leaves after the dwell at the down trip's last stop, through the stops reversed.
		assertEquals("[c 7980 60, b 8340 60, a 8700 60]", stops(up));
		// Departure is the first arrival plus the 60 s dwell, 7200 + 60.
		assertEquals(7260, down.getDepartureTime());
		for (int i = 1; i < trips.size(); i++) {
			assertEquals(trips.get(i).getId(), trips.get(i - 1).getNext());
			assertEquals(trips.get(i - 1).getId(), trips.get(i).getPrev());
			// Each trip reaches its first stop one dwell after the previous trip's last arrival.
			assertEquals(trips.get(i - 1).getArrivalTime() + 60, trips.get(i).getStops().get(0).getArrivalTime());
		}
		// The last trip starts before midnight, but one more dwell after its arrival would reach
		// 86400.
		assertTrue(trips.get(trips.size() - 1).getStops().get(0).getArrivalTime() < 86400);
		assertTrue(trips.get(trips.size() - 1).getArrivalTime() + 60 >= 86400);
		// An even count means the day ends with an up trip.
		assertEquals(0, trips.size() % 2);
	}

	@Test
	public void cloneShiftsEveryStop() {
		RailwayLine line = new RailwayLine("L", new ArrayList<>(Arrays.asList(
				new LineStop("a", 1), new LineStop("b", 2))));
		TgBlock block = new TgBlock(line, 300, 420, 60, 7200);
		TgBlock copy = block.clone(57);
		assertEquals(block.getTrips().size(), copy.getTrips().size());
		for (int i = 0; i < block.getTrips().size(); i++) {
			TgTrip t = block.getTrips().get(i), c = copy.getTrips().get(i);
			assertEquals("L", c.getLineId());
			for (int k = 0; k < t.getStops().size(); k++) {
				assertEquals(t.getStops().get(k).getStopId(), c.getStops().get(k).getStopId());
				// Only arrival times move, each by exactly the offset passed to clone.
				assertEquals(t.getStops().get(k).getArrivalTime() + 57, c.getStops().get(k).getArrivalTime());
				assertEquals(t.getStops().get(k).getDwellTime(), c.getStops().get(k).getDwellTime());
			}
		}
	}

	/**
	 * Renders each stop as "id arrival dwell" for one-line comparison.
	 */
	private static String stops(TgTrip trip) {
		ArrayList<String> s = new ArrayList<>();
		for (TgStop st : trip.getStops())
			s.add(st.getStopId() + " " + st.getArrivalTime() + " " + st.getDwellTime());
		return s.toString();
	}
}
