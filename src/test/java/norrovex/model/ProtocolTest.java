/*
 * Tests Protocol's timeline logic. It covers rate change events built from overlapping events,
 * which events a rate can come from, half-open overlap tests, and the refusal of imported rows
 * that do not fit the layout. event builds a null event named from its start, such as "e5.0", with
 * a fixed exocytosis rate.
 */
package norrovex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class ProtocolTest {

	private static ProtocolEvent event(double start, double duration, double exocytosis) {
		ProtocolEvent event = ProtocolEvent.getNullEvent(start, duration, "e" + start);
		event.getRates().values[Rates.RATE_EXOCYTOSIS] = new Rates.RateValue(exocytosis);
		return event;
	}

	@Test
	public void rateChangesTakeTheNewestOverlappingValueAndTheDefaultElsewhere() {
		Protocol protocol = new Protocol();
		// Events [0,10) with exocytosis 1 and [5,15) with exocytosis 3.
		protocol.setEvents(event(0, 10, 1), event(5, 10, 3));
		List<RateChangeEvent> changes = protocol.getRateChangeEvents();

		double[] times = new double[changes.size()];
		double[] exocytosis = new double[changes.size()];
		for (int i = 0; i < changes.size(); i++) {
			times[i] = changes.get(i).time;
			exocytosis[i] = changes.get(i).rates.values[Rates.RATE_EXOCYTOSIS].value;
			// No event sets the CME rate, so the default holds throughout.
			assertEquals(2.0, changes.get(i).rates.values[Rates.RATE_CME].value, 0);
		}
		assertTrue(Arrays.equals(new double[] { 0, 5, 10, 15 }, times));
		// At 0 only the first event applies: 1. At 5 the newer overlapping event wins: 3. At 10
		// the first ends and 3 holds. At 15 both have ended, giving the default 2.
		assertTrue(Arrays.equals(new double[] { 1, 3, 3, 2 }, exocytosis));
	}

	@Test
	public void ancestorsAreTheEventItselfOrThoseItInheritsFrom() {
		Protocol protocol = new Protocol();
		ProtocolEvent first = event(0, 10, 1);
		ProtocolEvent second = ProtocolEvent.getNullEvent(5, 10, "inherits");
		protocol.setEvents(first, second);

		// An event that sets the rate itself is its own only ancestor.
		assertEquals(new HashSet<ProtocolEvent>(Arrays.asList(first)), protocol.getAncestorEventsForRate(first, Rates.RATE_EXOCYTOSIS));
		// [5,10) comes from the first event, [10,15) from the default rates.
		assertEquals(new HashSet<ProtocolEvent>(Arrays.asList(first, protocol.defaultEvent)),
				protocol.getAncestorEventsForRate(second, Rates.RATE_EXOCYTOSIS));
		// No event sets CME, so only the default event supplies it.
		assertEquals(new HashSet<ProtocolEvent>(Arrays.asList(protocol.defaultEvent)),
				protocol.getAncestorEventsForRate(second, Rates.RATE_CME));
		// [6,8) of the last event comes from the newest of three, [8,10) from the default rates:
		// the one ending at 7 and the oldest, ending at 7.5, explain none of it.
		ProtocolEvent newest = event(5, 3, 1);
		ProtocolEvent last = ProtocolEvent.getNullEvent(6, 4, "inherits");
		Protocol overlapping = new Protocol();
		// Intervals [3,7.5), [4,7), newest [5,8) and last [6,10).
		overlapping.setEvents(event(3, 4.5, 1), event(4, 3, 1), newest, last);
		assertEquals(new HashSet<ProtocolEvent>(Arrays.asList(newest, overlapping.defaultEvent)),
				overlapping.getAncestorEventsForRate(last, Rates.RATE_EXOCYTOSIS));
		try {
			// 10 is not accepted as a rate index, so an IllegalArgumentException is required.
			protocol.getAncestorEventsForRate(second, 10);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void overlapUsesHalfOpenIntervals() {
		// Intervals that only touch at 5 do not overlap in either order; partial overlap and
		// containment do.
		assertFalse(Protocol.isOverlappingTime(0, 5, 5, 8));
		assertFalse(Protocol.isOverlappingTime(5, 8, 0, 5));
		assertTrue(Protocol.isOverlappingTime(0, 5, 4, 8));
		assertTrue(Protocol.isOverlappingTime(4, 8, 0, 5));
		assertTrue(Protocol.isOverlappingTime(0, 10, 2, 3));

		Protocol protocol = new Protocol();
		// [0,5), [5,8) and [7,9): event 0 only touches event 1, while event 1 overlaps event 2.
		protocol.setEvents(event(0, 5, 1), event(5, 3, 1), event(7, 2, 1));
		assertFalse(protocol.isOverlappingTime(0));
		assertTrue(protocol.isOverlappingTime(1));
	}

	@Test
	public void rowsThatDoNotFitTheLayoutAreRefused() {
		// A fresh protocol's rows plus one event row make a valid file.
		List<String[]> good = new Protocol().exportData();
		good.add(event(0, 5, 1).exportData());
		// Must import without throwing, which shows the base rows are valid.
		Protocol.importData(good);

		// Only the first three rows: too few, refused.
		assertRefused(good.subList(0, 3));
		for (int row = 0; row < good.size(); row++) {
			List<String[]> rows = new ArrayList<String[]>(good);
			// Dropping the last field of any single row must make the import fail.
			rows.set(row, Arrays.copyOf(good.get(row), good.get(row).length - 1));
			assertRefused(rows);
			// The first four rows carry a label checked on import. A relabelled but full-length
			// row replaces the shortened one and must also be refused.
			if (row < 4) {
				String[] relabelled = good.get(row).clone();
				relabelled[0] = "Something else";
				rows.set(row, relabelled);
				assertRefused(rows);
			}
		}
	}

	/**
	 * importData must throw; otherwise the test fails with the count of rows it accepted.
	 */
	private static void assertRefused(List<String[]> rows) {
		try {
			Protocol.importData(rows);
			fail("accepted " + rows.size() + " rows");
		} catch (IllegalArgumentException expected) {
		}
	}
}
