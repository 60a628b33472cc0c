/*
 * Holds per-frame values for several regions of interest, read from CSV text (a header row, then a
 * time column and one column per region) or built from arrays. Each data constructor fills the raw
 * matrix, derives a scaled copy with scaleObservations, then computes per-frame statistics with
 * calculateMeans; scaling must come first because the statistics read the scaled matrix. getSubset
 * slices a time window out of the finished arrays without recomputing.
 */
package norrovex.observations;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.util.FastMath;

public class Observations
{

	/**
	 * Shared instance whose arrays all have length zero.
	 */
	public static final Observations EMPTY = new Observations();

	public final double[] times;
	/**
	 * Indexed [frame][region]; package-private so ObservationsModel can build corrected copies
	 * from it.
	 */
	final double[][] rawObservations;
	public final double[] rawMeans;
	public final double[] rawStandardDeviations;
	public final double[] rawStandardErrors;
	/**
	 * Same shape as rawObservations, each region column mapped onto 0..1.
	 */
	final double[][] scaledObservations;
	public final double[] scaledMeans;
	public final double[] scaledStandardDeviations;
	public final double[] scaledStandardErrors;
	/**
	 * frameCount is forced to 0 when there are no regions.
	 */
	public final int roiCount;
	public final int frameCount;

	Observations()
	{
		this.times = new double[0];
		this.rawObservations = new double[0][];
		this.rawMeans = new double[0];
		this.rawStandardDeviations = new double[0];
		this.rawStandardErrors = new double[0];
		this.scaledObservations = new double[0][];
		this.scaledMeans = new double[0];
		this.scaledStandardDeviations = new double[0];
		this.scaledStandardErrors = new double[0];
		this.roiCount = 0;
		this.frameCount = 0;
	}

	/**
	 * Keeps precomputed arrays as given; getSubset uses it to carry over the parent's statistics.
	 */
	private Observations
			(
					final double[] times,
					final double[][] rawObservations,
					final double[] rawMeans,
					final double[] rawStandardDeviations,
					final double[] rawStandardErrors,
					final double[][] scaledObservations,
					final double[] scaledMeans,
					final double[] scaledStandardDeviations,
					final double[] scaledStandardErrors,
					final int roiCount,
					final int frameCount
			)
	{
		this.times = times;
		this.rawObservations = rawObservations;
		this.rawMeans = rawMeans;
		this.rawStandardDeviations = rawStandardDeviations;
		this.rawStandardErrors = rawStandardErrors;
		this.scaledObservations = scaledObservations;
		this.scaledMeans = scaledMeans;
		this.scaledStandardDeviations = scaledStandardDeviations;
		this.scaledStandardErrors = scaledStandardErrors;
		this.roiCount = roiCount;
		this.frameCount = frameCount;
	}

	public Observations(File dataFile) throws IOException
	{
		this(new FileReader(dataFile));
	}

	public Observations(Reader reader) throws IOException
	{
		List<String[]> data;
		// The finally block closes the reader even when reading fails.
		try
		{
			final CSVReader in = new CSVReader(reader);
			data = in.readAll();
		}
		finally
		{
			reader.close();
		}
		// After this, data index i is file line i + 2.
		data.remove(0);	//remove header
		// The region count comes from the first data row alone; shorter rows fail parsing below
		// and extra columns are ignored.
		roiCount = data.size() == 0? 0 : data.get(0).length - 1;
		frameCount = roiCount == 0? 0 : data.size();
		rawObservations = new double[frameCount][roiCount];
		scaledObservations = new double[frameCount][roiCount];
		this.times = new double[frameCount];
		this.rawMeans = new double[frameCount];
		this.rawStandardDeviations = new double[frameCount];
		this.rawStandardErrors = new double[frameCount];
		this.scaledMeans = new double[frameCount];
		this.scaledStandardDeviations = new double[frameCount];
		this.scaledStandardErrors = new double[frameCount];
		//read data
		int invalidRowCount = 0;
		int firstInvalidRow = 0;
		for (int i = 0; i < frameCount; i++)
		{
			final String[] frameData = data.get(i);
			boolean invalidRow = false;
			try
			{
				// Float.parseFloat keeps only float precision, though the arrays hold doubles.
				times[i] = Float.parseFloat(frameData[0]);
				for (int j = 0; j < roiCount; j++)
				{
					rawObservations[i][j] = Float.parseFloat(frameData[j + 1]);
				}
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException ex)
			{
				// Each bad row counts once; i + 2 turns the data index into a one-based file line,
				// so it is never 0 once set.
				if (!invalidRow)
				{
					invalidRowCount++;
					if(firstInvalidRow == 0)
						firstInvalidRow = i + 2;
					invalidRow = true;
				}
			}
		}
		// Any bad row aborts construction rather than keeping partial data.
		if(invalidRowCount > 0)
		{
			final String warnings = new StringBuilder("Input data missing values on ")
					.append(invalidRowCount)
					.append(" lines starting at line ")
					.append(firstInvalidRow)
					.toString();
			throw new IllegalArgumentException(warnings);
		}
		//scale observations
		scaleObservations();
		//calculate means
		calculateMeans();
	}

	/**
	 * Shifts each column so its maximum equals the global maximum, then maps it onto 0..1. With a
	 * global maximum of 10, a column 2, 5, 8 shifts by 2 to 4, 7, 10, then scales by 1/6 to 0,
	 * 0.5, 1.
	 */
	private void scaleObservations()
	{
		//nothing to scale without frames
		if (frameCount == 0)
			return;
		double fGlobalMax = rawObservations[0][0];
		double fGlobalMin = rawObservations[0][0];
		for (int j = 0; j < roiCount; j++)
		{
			for (int i = 0; i < frameCount; i++)
			{
				if (fGlobalMax < rawObservations[i][j])
					fGlobalMax = rawObservations[i][j];
				if (fGlobalMin > rawObservations[i][j])
					fGlobalMin = rawObservations[i][j];
			}
		}
		//equalize maxima F(0)
		for (int j = 0; j < roiCount; j++)
		{
			double ftmpmax = rawObservations[0][j];
			for (int i = 0; i < frameCount; i++)
			{
				if (ftmpmax < rawObservations[i][j])
					ftmpmax = rawObservations[i][j];
			}
			final double fCorr = fGlobalMax - ftmpmax;
			for (int i = 0; i < frameCount; i++)
			{
				scaledObservations[i][j] = rawObservations[i][j] + fCorr;
			}
		}
		for (int j = 0; j < roiCount; j++)
		{
			double ftmpmin = scaledObservations[0][j];
			for (int i = 0; i < frameCount; i++)
			{
				if (ftmpmin > scaledObservations[i][j])
					ftmpmin = scaledObservations[i][j];
			}
			double fScale = 1.0 / (fGlobalMax - ftmpmin);
			//flat traces are left unscaled
			if (Double.isInfinite(fScale))
				fScale = 1.0;
			// For a flat column the range is 0, so the factor of 1 turns every value into 0.
			for (int i = 0; i < frameCount; i++)
			{
				scaledObservations[i][j] = (scaledObservations[i][j] - ftmpmin) * fScale;
			}
		}

	}

	/**
	 * This constructor rescales the observations.
	 */
	public Observations(final double[] times, final double[][] rawObservations)
	{
		// The arrays are stored by reference; rows are frames, and the region count comes from row
		// 0.
		this.rawObservations = rawObservations;
		this.times = times;
		this.roiCount = rawObservations.length == 0? 0 : rawObservations[0].length;
		this.frameCount = roiCount == 0? 0	 : rawObservations.length;
		this.rawMeans = new double[frameCount];
		this.rawStandardDeviations = new double[frameCount];
		this.rawStandardErrors = new double[frameCount];
		this.scaledMeans = new double[frameCount];
		this.scaledStandardDeviations = new double[frameCount];
		this.scaledStandardErrors = new double[frameCount];
		this.scaledObservations = new double[frameCount][roiCount];
		scaleObservations();
		calculateMeans();
	}

	/**
	 * Per frame, averages raw and scaled values across regions, then takes the sample deviation
	 * (divisor roiCount - 1) and the error, deviation over sqrt(roiCount). For 1, 2, 3: mean 2,
	 * squared deviations sum to 2, deviation 1, error about 0.577.
	 */
	private void calculateMeans()
	{
		for (int i = 0; i < frameCount; i++)
		{
			if(roiCount > 0)
			{
				double sum = 0.0;
				for (int j = 0; j < roiCount; j++)
				{
					final double intensity = rawObservations[i][j];
					sum += intensity;
				}
				// The mean is rounded to float, and deviations are measured from the rounded
				// value.
				rawMeans[i] = (float) (sum / roiCount);
				sum = 0.0;
				for (int j = 0; j < roiCount; j++)
				{
					final double intensity = scaledObservations[i][j];
					sum += intensity;
				}
				scaledMeans[i] = (float) (sum / roiCount);
			}
			else
			{
				rawMeans[i] = 0f;
				scaledMeans[i] = 0f;
			}
			// One region has no spread, so deviation and error are 0.
			if (roiCount > 1)
			{
				double variance = 0.0;
				for (int j = 0; j < roiCount; j++)
				{
					final double intensity = rawObservations[i][j];
					variance += (intensity - rawMeans[i]) * (intensity - rawMeans[i]);
				}
				rawStandardDeviations[i] = (float) FastMath.sqrt(variance / (roiCount - 1));
				rawStandardErrors[i] = rawStandardDeviations[i] / FastMath.sqrt(roiCount);
				variance = 0.0;
				for (int j = 0; j < roiCount; j++)
				{
					final double intensity = scaledObservations[i][j];
					variance += (intensity - scaledMeans[i]) * (intensity - scaledMeans[i]);
				}
				scaledStandardDeviations[i] = (float) FastMath.sqrt(variance / (roiCount - 1));
				scaledStandardErrors[i] = scaledStandardDeviations[i] / FastMath.sqrt(roiCount);
			}
			else
			{
				rawStandardDeviations[i] = 0f;
				rawStandardErrors[i] = 0f;
				scaledStandardDeviations[i] = 0f;
				scaledStandardErrors[i] = 0f;
			}
		}
	}

	/**
	 * Returns frames with time in [startTime, endTime], ends included, with statistics copied
	 * rather than recomputed, so scaled values still reflect the full series.
	 */
	public Observations getSubset(double startTime, double endTime)
	{
		int size = 0;
		int start = -1;
		// The scan stops at the first time past endTime and copies size frames from start, which
		// matches exactly only when times ascend.
		for (int i = 0; i < times.length; i++)
		{
			final double time = times[i];
			if (time >= startTime && time <= endTime)
			{
				size++;
				if (start < 0)
					start = i;
			}
			else if (time > endTime)
				break;
		}
		if (size == 0)
			return new Observations();
		else
		{
			final int end = start + size;
			final double[] subtimes = Arrays.copyOfRange(times, start, end);
			final double[] subrawmeans = Arrays.copyOfRange(rawMeans, start, end);
			final double[] subrawstdevs = Arrays.copyOfRange(rawStandardDeviations, start, end);
			final double[] subrawsems = Arrays.copyOfRange(rawStandardErrors, start, end);
			final double[] subscaledmeans = Arrays.copyOfRange(scaledMeans, start, end);
			final double[] subscaledstdevs = Arrays.copyOfRange(scaledStandardDeviations, start, end);
			final double[] subscaledsems = Arrays.copyOfRange(scaledStandardErrors, start, end);
			// Only row references are copied, so the subset shares row arrays with this instance.
			final double[][] subraw = Arrays.copyOfRange(this.rawObservations, start, end);
			final double[][] subscaled = Arrays.copyOfRange(this.scaledObservations, start, end);
			return new Observations(
					subtimes,
					subraw,
					subrawmeans,
					subrawstdevs,
					subrawsems,
					subscaled,
					subscaledmeans,
					subscaledstdevs,
					subscaledsems,
					roiCount,
					size
					);
		}
	}

}
