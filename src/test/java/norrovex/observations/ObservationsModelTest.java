/*
 * Checks that decay correction on a two-ROI linear decay brings the corrected raw means back up,
 * either with the rate taken from a window of frames or with a given fixed rate per second.
 */
package norrovex.observations;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObservationsModelTest
{
	private static ObservationsModel decay() throws Exception
	{
		// Two ROIs falling by 2 per second.
		double[] times = { 0, 1, 2, 3 };
		// The raw means per frame are 15, 13, 11 and 9.
		double[][] values = { { 10, 20 }, { 8, 18 }, { 6, 16 }, { 4, 14 } };
		return new ObservationsModel(new Observations(times, values));
	}

	@Test
	public void windowCorrectionFlattensAStraightLineDecay() throws Exception
	{
		ObservationsModel model = decay();
		// Each mean has lost 2 per elapsed second, so full correction must return every frame to
		// its starting mean of 15.
		model.setCorrection(ObservationsModel.DECAY_CORRECTION_TYPE.LINEAR, 0, 4);
		for (double mean : model.getCorrectedObservations().rawMeans)
			assertEquals(15, mean, 1e-6);
	}

	@Test
	public void fixedCorrectionAddsValueTimesElapsedTime() throws Exception
	{
		ObservationsModel model = decay();
		model.setCorrection(ObservationsModel.DECAY_CORRECTION_TYPE.LINEAR, 0.5);
		// The fixed rate is added once per second elapsed: 13 + 0.5 × 1 = 13.5, 11 + 0.5 × 2 = 12,
		// 9 + 0.5 × 3 = 10.5.
		double[] expected = { 15, 13.5, 12, 10.5 };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], model.getCorrectedObservations().rawMeans[i], 1e-6);
	}
}
