/*
 * Keeps observed and simulated fluorescence data and turns them into two chart datasets and a
 * score. Simulated data arrives as runs × frames × columns: time, fluorescence, then one column
 * per observable. setSimulatedData first reduces it to a per-frame mean, standard deviation and
 * standard error for every column, then rebuilds the charts. The comparison chart plots the
 * observed series against a rescaled simulated fluorescence, and the model-view chart plots the
 * chosen observables. distance sums log weights of each observation against the simulated
 * fluorescence. Every setter ends in a rebuild, and the rebuild order matters because the score
 * reads the fluorescence summary that the comparison step stores.
 */
package norrovex.model;

import au.com.bytecode.opencsv.CSVWriter;

import norrovex.observations.Observations;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.FastMath;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class ChartDataModel
{
    /**
     * Index 0 of an observation is the time and index 1 the fluorescence,
     * so the observables start at index 2.
     */
    private static final int OBSERVABLE_INDEX_OFFSET = 1 + 1;

    /**
     * Chooses which spread becomes the error bars in both charts: the run-to-run standard
     * deviation, or the standard error, which is that deviation divided by the square root of the
     * run count.
     */
    public enum VarianceType
    {
        STDDEV,
        SEM
    }

    /**
     * Both collections are replaced with new instances on every rebuild rather than cleared, so a
     * reference taken from a getter earlier keeps showing the old series.
     */
    private XYIntervalSeriesCollection modelViewChartData = new XYIntervalSeriesCollection();
    private XYIntervalSeriesCollection comparisonChartData = new XYIntervalSeriesCollection();
    private VarianceType varianceType = VarianceType.STDDEV;
    
    /**
     * Indexed [frame][column] like one run of simulatedData. Column 0 holds the frame time copied
     * from the first run, not an average. All three arrays are null when there is no simulated
     * data.
     */
    public double[][] simulatedDataMean;
    /**
     * Standard deviation
     */
    public double[][] simulatedDataStdev;
    /**
     * Standard error of the mean
     */
    public double[][] simulatedDataSem;
    
    /**
     * Sum of log weights from getDistance, refreshed by every full chart rebuild. It is 0 at a
     * perfect match and more negative as the curves part, and 0.0 when either side is missing.
     */
    public double distance;
    /**
     * Indexed [run][frame][column]. Frame count and times are read from run 0, so every run must
     * have at least as many frames as run 0.
     */
    public float[][][] simulatedData;
    /**
     * Rows of {time, scaled mean, scaled stddev, scaled SEM}, set by updateComparison and read by
     * getDistance.
     */
    private double[][] simulatedFluorescence;
    private Observations observations;
    private boolean[] modelViewObservablesVisible;
    
    /**
     * A null file only clears the field without rebuilding anything. A non-null one goes through
     * setObservations, which also rebuilds the charts and the distance.
     */
    public void loadObservations(File inputfile) throws IOException
    {
        observations = null;
        if (inputfile != null)
        {
            setObservations(new Observations(inputfile));
        }
    }
    
    public XYIntervalSeriesCollection getComparisonChartData()
    {
        return comparisonChartData;
    }
    
    public XYIntervalSeriesCollection getModelViewChartData()
    {
        return modelViewChartData;
    }

    /**
     * Score the simulation run against the observations.
     */
    private double getDistance()
    {   
        if (observations != null && simulatedFluorescence != null)
        {
            int simIndex = 0;
            double result = 0;
            // simIndex is kept across observations and only moves forward, so the walk is linear
            // in the two lengths as long as the observation times rise.
            for (int obsIndex = 0; obsIndex < observations.frameCount; obsIndex++)
            {
                double time = observations.times[obsIndex];

                // Stops when the following frame is at or past the observation time, and never
                // passes the last frame. With frames at 0, 0.1 and 0.2 and an observation at 0.15,
                // simIndex moves to 1 and stops there because 0.2 is not below 0.15.
                while (simIndex < simulatedFluorescence.length - 1 && simulatedFluorescence[simIndex + 1][0] < time)
                {
                    simIndex++;
                }

                double observationStdDev = observations.scaledStandardDeviations[obsIndex];
                if (observationStdDev == 0.0)
                {
                    // set the standard deviation to something non-zero.
                    observationStdDev = 0.1;
                }
                if (simIndex < simulatedFluorescence.length)
                {
                    // The log of the weight is -0.5·x², so each term is a halved squared z-score.
                    // Mean 0.5, stddev 0.1 and simulated 0.7 give x = 2 and add -2. The comparison
                    // uses the scaled observed mean, so both sides sit on the same 0–1 scale.
                    result += FastMath.log(Calculations.calculateWeight(observations.scaledMeans[obsIndex], 
                            observationStdDev,
                            simulatedFluorescence[simIndex][1]));
                }
            }
            return result;
        }
        else
        {
            return 0.0;
        }
    }

    /**
     * Mean, standard deviation and standard error of the simulated fluorescence
     * per frame, with the mean scaled between 0 and 1.
     */
    private double[][] getSimulatedFluorescence()
    {
        // Null for missing or empty data; updateComparison then adds no simulated series and
        // getDistance returns 0.0.
        if (simulatedData == null || simulatedData.length == 0)
        {
            return null;
        }

        // Match each sub-array with time for each frame
        double[][] result = new double[simulatedData[0].length][];
        
        // Minimum and maximum run over every individual run value in all frames, not over the
        // means, so one outlying run widens the scale.
        double overallMaxFluorescence = Double.MIN_VALUE;
        double overallMinFluorescence = Double.MAX_VALUE;
        
        for (int frameIndex = 0; frameIndex < result.length; frameIndex++)
        {
            double time = simulatedData[0][frameIndex][0];
            double meanFluorescence = 0;
            double stdevFluorescence = 0;
            double semFluorescence = 0;
            
            for (int simulationRunIndex = 0; simulationRunIndex < simulatedData.length; simulationRunIndex++)
            {
                double fluorescence = simulatedData[simulationRunIndex][frameIndex][1];
                meanFluorescence += fluorescence;
                
                if (fluorescence > overallMaxFluorescence)
                {
                    overallMaxFluorescence = fluorescence;
                }
                
                if (fluorescence < overallMinFluorescence)
                {
                    overallMinFluorescence = fluorescence;
                }
            }
            
            // mean
            meanFluorescence /= simulatedData.length;
            
            // standard deviation
            double varianceSum = 0;
            for (int simulationRunIndex = 0; simulationRunIndex < simulatedData.length; simulationRunIndex++)
            {
                varianceSum += FastMath.pow(simulatedData[simulationRunIndex][frameIndex][1] - meanFluorescence, 2);
            }
            // Sample standard deviation, dividing the squared deviations by the run count minus
            // one.
            stdevFluorescence = FastMath.sqrt(varianceSum / (simulatedData.length - 1));
            
            // standard error of the mean
            semFluorescence = stdevFluorescence / FastMath.sqrt(simulatedData.length);
            
            result[frameIndex] = new double[] {time, meanFluorescence, stdevFluorescence, semFluorescence}; 
        }
        
        // rescale data
        double scale = (overallMaxFluorescence - overallMinFluorescence);
        // When every value is equal the scale is 0 and the rows are left unscaled, which avoids
        // dividing by zero. Otherwise, with min 2 and max 12, a mean of 7 becomes (7 - 2) / 10 =
        // 0.5.
        if (scale > 0.0)
        {
            for (double[] entry : result)
            {
                entry[1] = (entry[1] - overallMinFluorescence) / scale;
                // The spread is divided by the same scale as the mean, so the two share units; for
                // a scale of 10 a stddev of 5 becomes 0.5.
                entry[2] = entry[2] / scale;
                entry[3] = entry[3] / scale;
            }
        }
        
        return result;
    }

    public void setSimulatedData(float[][][] simulatedData)
    {
        this.simulatedData = simulatedData;
        // Must run before updateChartData, because the model-view rebuild reads the arrays this
        // fills.
        updateSimulatedMeans();
        updateChartData();
    }

    private void updateSimulatedMeans()
    {
        if (simulatedData == null || simulatedData.length == 0 || simulatedData[0].length == 0)
        {
            simulatedDataMean = null;
            simulatedDataStdev = null;
            simulatedDataSem = null;
            return;
        }
        
        // Match each sub-array with time for each frame
        int frameCount = simulatedData[0].length;
        // Column count comes from the first frame of run 0. The loops below start at column 1, so
        // the fluorescence is summarized here as well, unscaled.
        int observablesCount = simulatedData[0][0].length; 

        simulatedDataMean = new double[frameCount][];
        simulatedDataStdev = new double[frameCount][];
        simulatedDataSem = new double[frameCount][];
        
        for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
        {
            // one sub element for each observable, includes the time
            float time = simulatedData[0][frameIndex][0];
            
            // Fresh arrays for each frame start at zero, which the running sums below rely on.
            double[] observablesMean = new double[observablesCount];
            
            // time is element 0
            observablesMean[0] = time;
            
            // means
            for (int simulationRunIndex = 0; simulationRunIndex < simulatedData.length; simulationRunIndex++)
            {
                for (int obsIndex = 1; obsIndex < observablesCount; obsIndex++)
                {
                    observablesMean[obsIndex] += simulatedData[simulationRunIndex][frameIndex][obsIndex];
                }
            }
            for (int obsIndex = 1; obsIndex < observablesCount; obsIndex++)
            {
                observablesMean[obsIndex] /= simulatedData.length;
            }
            
            // standard deviation sub-expression
            double[] observablesVarianceSum = new double[observablesCount];
            for (int simulationRunIndex = 0; simulationRunIndex < simulatedData.length; simulationRunIndex++)
            {
                for (int obsIndex = 1; obsIndex < observablesCount; obsIndex++)
                {
                    observablesVarianceSum[obsIndex] += FastMath.pow(simulatedData[simulationRunIndex][frameIndex][obsIndex] - observablesMean[obsIndex], 2);
                }
            }
            
            // standard deviation
            double[] observablesStdev = new double[observablesCount];
            double[] observablesSem = new double[observablesCount];
            
            // time is element 0
            observablesStdev[0] = time;
            observablesSem[0] = time;
            for (int obsIndex = 1; obsIndex < observablesCount; obsIndex++)
            {
                observablesStdev[obsIndex] = FastMath.sqrt(observablesVarianceSum[obsIndex]
                        / (simulatedData.length - 1));
                // standard error of the mean
                observablesSem[obsIndex] = observablesStdev[obsIndex]
                        / FastMath.sqrt(simulatedData.length);
            }
            
            simulatedDataMean[frameIndex] = observablesMean; 
            simulatedDataStdev[frameIndex] = observablesStdev; 
            simulatedDataSem[frameIndex] = observablesSem; 
        }
    }
    
    public void setChartVarianceType(VarianceType varianceType)
    {
        this.varianceType = varianceType;
        // Rebuilds both charts and the distance, although only the error bars change.
        updateChartData();
    }    
    
    private void updateChartData()
    {
        // Must come first: it stores simulatedFluorescence, which getDistance reads two lines
        // later.
        updateComparison();
        updateModelView();        
        distance = getDistance();
    }
    
    private void updateComparison()
    {   
        comparisonChartData = new XYIntervalSeriesCollection();

        simulatedFluorescence = getSimulatedFluorescence();
        
        // Rows written out to rawdata.csv
        List<String[]> exportData = new ArrayList<String[]>();
        
        // A set of observations with no regions of interest adds no observed series.
        if (observations != null && observations.roiCount > 0)
        {   
            double[] errors = (varianceType == VarianceType.STDDEV) ? observations.scaledStandardDeviations: observations.scaledStandardErrors;
            
            XYIntervalSeries series = new XYIntervalSeries("Observed");
            
            // The observed rows follow this one-cell label row. The simulated rows are appended
            // after them with no label of their own.
            exportData.add(new String[] {"Observed"});
            
            for (int i = 0; i < observations.frameCount; i++)
            {
                double mean = observations.scaledMeans[i];
                double time = observations.times[i];
                double error = errors[i];                

                // The x interval collapses to the time point, so only the y interval, mean minus
                // and plus the error, draws an error bar.
                series.add(time, time, time, mean, mean - error, mean + error);
                exportData.add(new String[] {""+time, ""+mean, ""+error});
            }
            comparisonChartData.addSeries(series);
        }
        
        if (simulatedFluorescence != null && simulatedFluorescence.length > 0)
        {
            XYIntervalSeries simulatedSeries = new XYIntervalSeries("Simulated");
            // Columns 2 and 3 of a fluorescence row hold the scaled stddev and the scaled SEM.
            int errorIndex = (varianceType == VarianceType.STDDEV) ? 2 : 3;
            for (int i = 0; i < simulatedFluorescence.length; i++)
            {
                double time = simulatedFluorescence[i][0];
                double mean = simulatedFluorescence[i][1];
                double error = simulatedFluorescence[i][errorIndex];

                simulatedSeries.add(time, time, time, mean, mean - error, mean + error);
                
                exportData.add(new String[] {""+time, ""+mean, ""+error});
            }
            comparisonChartData.addSeries(simulatedSeries);
        }
        
        try
        {
            // Writes rawdata.csv relative to the working directory and replaces it on each
            // rebuild. A write failure is printed and the charts are still updated.
            CSVWriter writer = new CSVWriter(new FileWriter("rawdata.csv"));
            try
            {
                writer.writeAll(exportData);
            }
            finally 
            {
                writer.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void updateModelView()
    {
        modelViewChartData = new XYIntervalSeriesCollection();
        
        // if there is no data, don't add any series
        if (modelViewObservablesVisible == null || simulatedDataMean == null)
        {
            return;
        }
        
        double[][] errors = (varianceType == VarianceType.STDDEV) ? simulatedDataStdev : simulatedDataSem;
        String[] observableNames = MultipleSimulator.getObservableNames();

        // Visibility index i maps to name i and to column i + 2 of the means, so the flags must
        // not outnumber the names or the observable columns.
        for (int observableIndex = 0; observableIndex < modelViewObservablesVisible.length; observableIndex++)
        {
            if (modelViewObservablesVisible[observableIndex])
            {
                // skip the time and fluorescence at indices 0 and 1
                int adjustedObservableIndex = observableIndex + OBSERVABLE_INDEX_OFFSET;
                XYIntervalSeries series = new XYIntervalSeries(observableNames[observableIndex]);
                
                for (int i = 0; i < simulatedDataMean.length; i++)
                {
                    double mean = simulatedDataMean[i][adjustedObservableIndex];
                    double time = simulatedDataMean[i][MultipleSimulator.OBS_TIME];
                    double error = errors[i][adjustedObservableIndex];
                    series.add(time, time, time, mean, mean - error, mean + error);
                }
                modelViewChartData.addSeries(series);
            }
        }
    }
    
    public void setObservations(Observations observations)
    {
        this.observations = observations;
        updateChartData();
    }
    
    public Observations getObservations()
    {
        return observations;
    }

    public void setModelViewObservablesVisible(boolean[] observablesVisible)
    {
        modelViewObservablesVisible = observablesVisible;
        // Only the model view is rebuilt; the comparison chart and the distance keep their current
        // values.
        updateModelView();
    }

    /**
     * Clear the observations and the simulated data in the model.
     */
    public void clear()
    {
        // updateSimulatedMeans nulls the summary arrays, so the rebuild yields empty collections
        // and a distance of 0.0.
        observations = null;
        simulatedData = null;
        updateSimulatedMeans();
        updateChartData();
    }
}
