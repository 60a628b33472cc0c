/*
 * Wraps one Observations set and an optional corrected copy, and keeps two plots of raw and scaled
 * per-frame means with error bands. Every change goes through updatePlots, which rebuilds both
 * datasets and remembers the chosen variance type. A correction adds a time-proportional offset to
 * every value and builds a new Observations, which rescales and recomputes its statistics.
 */
package norrovex.observations;

import java.awt.Color;
import java.io.File;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class ObservationsModel
{

	public static enum DECAY_CORRECTION_TYPE
	{NONE, LINEAR, EXPONENTIAL}

	/**
	 * Selects the band: standard deviation or standard error.
	 */
	public static enum VARIANCE_TYPE
	{STDDEV, SEM}

	/**
	 * Placeholder over Observations.EMPTY; its plots get no renderer.
	 */
	public static final ObservationsModel EMPTY_MODEL = new ObservationsModel();
	private final Observations observations;
	/**
	 * Null until setCorrection and after resetCorrection; when set it is drawn as a second series.
	 */
	private Observations correctedObservations;
	public final XYPlot rawMeanPlot;
	public final XYPlot scaledMeanPlot;
	private XYIntervalSeriesCollection rawMeanPlotData = new XYIntervalSeriesCollection();
	private XYIntervalSeriesCollection scaledMeanPlotData = new XYIntervalSeriesCollection();
	private VARIANCE_TYPE varianceType = VARIANCE_TYPE.STDDEV;

	private ObservationsModel()
	{
		this.observations = Observations.EMPTY;

		rawMeanPlot = new XYPlot();
		rawMeanPlot.setOrientation(PlotOrientation.VERTICAL);

		scaledMeanPlot = new XYPlot();
		scaledMeanPlot.setOrientation(PlotOrientation.VERTICAL);
	}

	public ObservationsModel(File inputFile) throws Exception
	{
		this(new Observations(inputFile));
	}

	public ObservationsModel(Observations observations) throws Exception
	{
		this.observations = observations;

		// One renderer serves both plots: lines without shapes, series 0 (mean) red and series 1
		// (corrected) blue, matching the order updatePlots adds them.
		final DeviationRenderer meanRenderer = new DeviationRenderer(true, false);
		meanRenderer.setSeriesFillPaint(0, Color.RED);
		meanRenderer.setSeriesPaint(0, Color.RED);
		meanRenderer.setSeriesFillPaint(1, Color.BLUE);
		meanRenderer.setSeriesPaint(1, Color.BLUE);

		rawMeanPlot = new XYPlot(rawMeanPlotData, null, new NumberAxis("Raw Fluorescence Intensity"), meanRenderer);
		rawMeanPlot.setOrientation(PlotOrientation.VERTICAL);
		//scaled mean plot
		scaledMeanPlot = new XYPlot(scaledMeanPlotData, null, new NumberAxis("Scaled Fluorescence Intensity"), meanRenderer);
		scaledMeanPlot.setOrientation(PlotOrientation.VERTICAL);
		updatePlots(varianceType);

	}

	/**
	 * Rejects null before changing anything; with no regions both plots get empty datasets.
	 */
	public void updatePlots(VARIANCE_TYPE varianceType)
	{
		if (varianceType == null)
			throw new NullPointerException();
		this.varianceType = varianceType;
		rawMeanPlotData = new XYIntervalSeriesCollection();
		if(observations.roiCount > 0)
		{
			double[] errors = varianceType == VARIANCE_TYPE.STDDEV? observations.rawStandardDeviations : observations.rawStandardErrors;
			rawMeanPlotData.addSeries(createIntervalSeries("Mean", observations.times, observations.rawMeans, errors));
			if (correctedObservations != null)
			{
				errors = varianceType == VARIANCE_TYPE.STDDEV? correctedObservations.rawStandardDeviations : correctedObservations.rawStandardErrors;
				rawMeanPlotData.addSeries(createIntervalSeries("Corrected", correctedObservations.times, correctedObservations.rawMeans, errors));
			}
		}
		rawMeanPlot.setDataset(rawMeanPlotData);
		//scaled means and stdererr/stdev
		scaledMeanPlotData = new XYIntervalSeriesCollection();
		if(observations.roiCount > 0)
		{
			double[] errors = varianceType == VARIANCE_TYPE.STDDEV? observations.scaledStandardDeviations : observations.scaledStandardErrors;
			scaledMeanPlotData.addSeries(createIntervalSeries("Mean", observations.times, observations.scaledMeans, errors));
			if (correctedObservations != null)
			{
				errors = varianceType == VARIANCE_TYPE.STDDEV? correctedObservations.scaledStandardDeviations : correctedObservations.scaledStandardErrors;
				scaledMeanPlotData.addSeries(createIntervalSeries("Corrected", correctedObservations.times, correctedObservations.scaledMeans, errors));
			}
		}
		scaledMeanPlot.setDataset(scaledMeanPlotData);
	}

	/**
	 * Each point has a zero-width x interval at its time and a y band from mean minus error to
	 * mean plus error; mean 5, error 0.5 spans 4.5 to 5.5.
	 */
	private XYIntervalSeries createIntervalSeries(String seriesName, double[] times, double[] means, double[] errors)
	{
		XYIntervalSeries series = new XYIntervalSeries(seriesName);
		for (int i = 0; i < times.length; i++)
		{
			double mean = means[i];
			double time = times[i];
			double error = errors[i];
			series.add(time, time, time, mean, mean - error, mean + error);
		}
		return series;
	}

	public Observations getObservations()
	{
		return observations;
	}

	public Observations getCorrectedObservations()
	{
		return correctedObservations;
	}

	public void resetCorrection()
	{
		correctedObservations = null;
		updatePlots(varianceType);
	}

	/**
	 * Adds value * (t_i - t_0) to every region in frame i, leaving frame 0 unchanged; with value 2
	 * and t_i - t_0 = 10, each value gains 20. At least one frame is needed.
	 */
	public void setCorrection(DECAY_CORRECTION_TYPE correctionType, final double value)
	{
		double[] times = observations.times;
		double[][] rawObservations = new double[observations.frameCount][observations.roiCount];
		double startTime = times[0];
		for (int i = 0; i < observations.frameCount; i++)
		{
			double correction = value * (times[i] - startTime);
			for (int j = 0; j < observations.roiCount; j++)
			{
				rawObservations[i][j] = observations.rawObservations[i][j] + correction;
			}
		}
		correctedObservations = new Observations(times, rawObservations);
		updatePlots(varianceType);
	}

	/**
	 * Takes the slope between the raw means at startFrame and startFrame + frameCount - 1. Means
	 * 100 at time 0 and 80 at time 10 give slope -2, so value is 2 and frame 10 rises to 100. The
	 * window needs two frames with different times.
	 */
	public void setCorrection(DECAY_CORRECTION_TYPE correctionType, int startFrame, int frameCount)
	{
		final double startMeanValue = observations.rawMeans[startFrame];
		final double endMeanValue = observations.rawMeans[startFrame + frameCount - 1];
		final double startTime = observations.times[startFrame];
		final double endTime = observations.times[startFrame + frameCount - 1];
		// The negated slope cancels the measured trend, so a straight-line decay over the window
		// comes out flat.
		setCorrection(correctionType, -(endMeanValue - startMeanValue) / (endTime - startTime));
	}
}
