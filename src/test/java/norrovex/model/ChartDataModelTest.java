/*
 * Checks the chart data model: how the simulated band is scaled to the fluorescence range, and the
 * distance score with and without observations.
 */
package norrovex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norrovex.observations.Observations;

import org.jfree.data.xy.XYIntervalSeries;
import org.junit.Test;

public class ChartDataModelTest {

	@Test
	public void simulatedBandIsScaledLikeTheMean() {
		// Two runs of two frames; fluorescence spans 0 to 10, so the scale is 10.
		float[][][] runs = {
				{ { 0, 0 }, { 1, 10 } },
				{ { 0, 2 }, { 1, 10 } } };
		ChartDataModel model = new ChartDataModel();
		// Indexed [run][frame] = {time, fluorescence}.
		model.setSimulatedData(runs);

		XYIntervalSeries simulated = model.getComparisonChartData().getSeries(0);
		// Frame 0 holds 0 and 2 across the runs: mean 1, divided by the scale of 10 gives 0.1.
		assertEquals(0.1, simulated.getYValue(0), 1e-9);
		// Before a variance type is set, the half-width expected is the sample standard deviation.
		// Deviations of ±1 give a variance of 2 over n - 1 = 1, so SD √2, scaled to √2/10.
		assertEquals(Math.sqrt(2) / 10, simulated.getYHighValue(0) - simulated.getYValue(0), 1e-9);
		model.setChartVarianceType(ChartDataModel.VarianceType.SEM);
		simulated = model.getComparisonChartData().getSeries(0);
		// SEM is √2/√2 = 1 before scaling, so 0.1.
		assertEquals(1.0 / 10, simulated.getYHighValue(0) - simulated.getYValue(0), 1e-9);
	}

	@Test
	public void distanceIsZeroWithoutObservationsAndNegativeWithThem() {
		ChartDataModel model = new ChartDataModel();
		model.setSimulatedData(MultipleSimulatorTest.simulate(2));
		// Without observations the distance stays exactly 0.
		assertEquals(0.0, model.distance, 0);

		// A rising trace against a simulated fall.
		double[] times = { 0, 5, 10 };
		double[][] values = { { 0, 1 }, { 5, 6 }, { 10, 11 } };
		model.setObservations(new Observations(times, values));
		// A rising observed trace against the simulated fall must give a negative distance.
		assertTrue(model.distance < 0);
	}
}
