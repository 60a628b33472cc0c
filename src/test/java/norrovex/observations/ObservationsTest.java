/*
 * Checks that CSV text is parsed into per-ROI scaled values with per-frame means, deviations and
 * errors, and that rows with missing, short or unparsable values are refused. The refusal message
 * must give the count of bad rows and the line of the first.
 */
package norrovex.observations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;

public class ObservationsTest
{
	@Test
	public void eachRoiIsScaledFrom0To1AndTheErrorIsTheDeviationOverRootN() throws Exception
	{
		// One time column and three ROI columns give three ROIs over three frames.
		Observations observations = new Observations(new StringReader(
				"time,a,b,c\n0,10,100,7\n1,6,40,5\n2,4,70,3\n"));
		assertEquals(3, observations.roiCount);
		assertEquals(3, observations.frameCount);
		for (int roi = 0; roi < 3; roi++)
		{
			// The minimum starts at 1 and the maximum at 0, so the check passes only if some frame
			// actually reaches 0 and some frame reaches 1.
			double min = 1, max = 0;
			for (int frame = 0; frame < 3; frame++)
			{
				min = Math.min(min, observations.scaledObservations[frame][roi]);
				max = Math.max(max, observations.scaledObservations[frame][roi]);
			}
			assertEquals(0, min, 1e-9);
			assertEquals(1, max, 1e-9);
		}
		for (int frame = 0; frame < 3; frame++)
		{
			assertEquals(observations.scaledStandardDeviations[frame] / Math.sqrt(3), observations.scaledStandardErrors[frame], 1e-9);
			assertEquals(observations.rawStandardDeviations[frame] / Math.sqrt(3), observations.rawStandardErrors[frame], 1e-9);
		}
		// Frame 2 scales to 0, 0.5 and 0.
		assertEquals(1.0 / 6, observations.scaledMeans[2], 1e-6);
		// Dividing by n − 1: (1/36 + 1/36 + 4/36) / 2 = 1/12.
		assertEquals(Math.sqrt(1.0 / 12), observations.scaledStandardDeviations[2], 1e-6);
	}

	private static String refusal(String csv) throws Exception
	{
		try
		{
			new Observations(new StringReader(csv));
		}
		catch (IllegalArgumentException ex)
		{
			return ex.getMessage();
		}
		fail("accepted " + csv);
		// This is never reached because fail throws, but the method still needs a return.
		return null;
	}

	@Test
	public void aRowWithAMissingValueIsRefusedWithItsLine() throws Exception
	{
		String message = refusal("time,a,b\n0,1,2\n1,,3\n2,4,5\n3,6,x\n");
		assertTrue(message, message.endsWith("on 2 lines starting at line 3"));
	}

	@Test
	public void aShortRowIsCountedAsInvalid() throws Exception
	{
		// The row "1,3" has one value fewer than the header.
		assertEquals("Input data missing values on 1 lines starting at line 3", refusal("t,a,b\n0,1,2\n1,3\n2,4,5\n"));
	}
}
