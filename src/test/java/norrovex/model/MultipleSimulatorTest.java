/*
 * Tests the simulators' output grid. Rows come every 0.1 s over the protocol's span, including a
 * start before zero. A step after an off-grid rate change ends at the next grid point.
 * Interpolation onto the grid holds the last observation. simulate is shared with
 * ChartDataModelTest.
 */
package norrovex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MultipleSimulatorTest {

	/**
	 * Runs a 10 s null-event protocol the given number of times; the result is indexed
	 * [run][row][column].
	 */
	static float[][][] simulate(int repeats) {
		Protocol protocol = new Protocol();
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 10, "run"));
		MultipleSimulator simulator = new MultipleSimulator(protocol, repeats);
		simulator.run();
		return simulator.getObservations();
	}

	@Test
	public void rowsRunEveryTenthOfASecondAndTaggedVesiclesAreReleased() {
		float[][][] runs = simulate(2);
		assertEquals(2, runs.length);
		float[][] rows = runs[0];
		// 0 to 10 s in 0.1 s steps is 100 intervals, so 101 rows counting both ends.
		assertEquals(101, rows.length);
		for (int i = 0; i < rows.length; i++) {
			// Two leading columns plus one per observable name.
			assertEquals(2 + MultipleSimulator.getObservableNames().length, rows[i].length);
			// Compared with a tolerance because the float times carry rounding from their 0.1
			// steps.
			assertEquals(i * 0.1f, rows[i][MultipleSimulator.OBS_TIME], 1e-4);
		}
		// FM1-43 with no dye during the run: all vesicles start tagged and are taken back untagged.
		assertEquals(1.0f, rows[0][1], 0);
		assertTrue(rows[rows.length - 1][1] < 0.5f);
	}

	@Test
	public void rowsRunFromAStartBeforeZeroToTheEnd() {
		Protocol protocol = new Protocol();
		protocol.setEvents(ProtocolEvent.getNullEvent(-10, 10, "before"), ProtocolEvent.getNullEvent(0, 20, "after"));
		MultipleSimulator simulator = new MultipleSimulator(protocol, 1);
		simulator.run();
		float[][] rows = simulator.getObservations()[0];
		// -10 to 20 s spans 30 s: 300 steps, 301 rows, the last at index 300.
		assertEquals(301, rows.length);
		assertEquals(-10, rows[0][MultipleSimulator.OBS_TIME], 1e-4);
		assertEquals(20, rows[300][MultipleSimulator.OBS_TIME], 1e-4);
	}

	@Test
	public void aStepAfterAnOffGridRateChangeEndsAtTheNextGridPoint() {
		Protocol protocol = new Protocol();
		// Vesicles cycle fast, so each step ends only a little after its end time.
		Rates rates = protocol.getDefaultRates();
		rates.values[Rates.RATE_EXOCYTOSIS] = new Rates.RateValue(1000.0);
		rates.values[Rates.RATE_CME] = new Rates.RateValue(1000.0);
		rates.values[Rates.RATE_POOL_CHANGE] = new Rates.RateValue(1000.0);
		rates.values[Rates.DELTA_TIME_CME] = new Rates.RateValue(0.0);
		// The rate change at 0.37 s falls between grid points 0.3 and 0.4.
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 0.37, "before"), ProtocolEvent.getNullEvent(0.37, 1, "after"));
		PathSimulator simulator = new PathSimulator(protocol);
		List<Double> times = new ArrayList<Double>();
		// Records the time of every observation the simulator reports.
		simulator.addObservationListener((state, time, finalEvent) -> times.add(time));

		simulator.runSimulation(0f, 1f, 0.1f);

		// Some observation must land in [0.4, 0.45), just after grid point 0.4. The recorded times
		// form the failure message.
		assertTrue(times.toString(), times.stream().anyMatch(time -> time >= 0.4 && time < 0.45));
	}

	@Test
	public void interpolationHoldsTheLastObservationUntilTheNext() {
		// The grid from 0 to 0.5 s in steps of 0.1 gives six rows. Rows 0 and 0.1 come before the
		// first observation, at 0.15, and stay 0. Row 0.2 takes 1, row 0.3 takes 2 (0.25), and
		// rows 0.4 and 0.5 hold 3 from 0.32.
		float[][] result = MultipleSimulator.interpolateObservations(
				Arrays.asList(new float[] { 0.15f, 1 }, new float[] { 0.25f, 2 }, new float[] { 0.32f, 3 }), 0, 0.5f, 0.1f);
		float[] values = new float[result.length];
		for (int i = 0; i < result.length; i++) {
			assertEquals(i * 0.1f, result[i][0], 1e-6);
			values[i] = result[i][1];
		}
		// Before the first observation the rows hold only their time.
		assertArrayEquals(new float[] { 0, 0, 1, 2, 3, 3 }, values, 0);
	}
}
