package norrovex.model;

import static org.junit.Assert.assertEquals;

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
		model.setSimulatedData(runs);

		XYIntervalSeries simulated = model.getComparisonChartData().getSeries(0);
		assertEquals(0.1, simulated.getYValue(0), 1e-9);
		assertEquals(Math.sqrt(2) / 10, simulated.getYHighValue(0) - simulated.getYValue(0), 1e-9);
		model.setChartVarianceType(ChartDataModel.VarianceType.SEM);
		simulated = model.getComparisonChartData().getSeries(0);
		assertEquals(1.0 / 10, simulated.getYHighValue(0) - simulated.getYValue(0), 1e-9);
	}
}
