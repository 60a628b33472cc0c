/*
 * Runs the same protocol repeatCount times and collects one row per simulator notification for
 * each run: time, fluorescence, then ten counts in the order of getObservableNames. The class
 * listens to each PathSimulator itself. currentRunIndex is shared state that tells observation()
 * which run's list to append to. When a run reports its final event, its rows are resampled onto a
 * fixed grid from startTime to endTime in steps of 0.1. run() may be called only once, and
 * getObservations() only after it.
 */
package norrovex.model;

import java.util.ArrayList;
import java.util.List;

public class MultipleSimulator implements ObservationListener
{
    /**
     * Time per simulation step
     */
    private static final float SIMULATION_STEP_TIME = 0.1f;
    /**
     * Column holding the time in every row; ChartDataModel reads the same column.
     */
    public static final int OBS_TIME = 0;
    
    private final int repeatCount;
    private final Protocol protocol;
    private boolean runComplete;
    private List<float[]>[] interimObservations;
    private int currentRunIndex;
    private float[][][] interpolatedObservations;
    /**
     * Start and end times are truncated to whole numbers by the int casts in the constructor.
     */
    private int startTime;
    private int endTime;
    
    public MultipleSimulator(Protocol protocol, int repeatCount)
    {
        this.protocol = protocol;
        this.repeatCount = repeatCount;
        startTime = (int)protocol.getStartTime();
        endTime = (int)protocol.getEndTime();
    }
    
    public void run()
    {
        if (runComplete)
        {
            throw new IllegalStateException("already run");
        }
        
        // Each run gets a new PathSimulator and so a new model. A run whose simulator ends without
        // a final event, as it does when the protocol has no rate change events, leaves its
        // interpolated entry null.
        interimObservations = new List[repeatCount];
        interpolatedObservations = new float[repeatCount][][];
        
        for (currentRunIndex = 0; currentRunIndex < repeatCount; currentRunIndex++)
        {
            interimObservations[currentRunIndex] = new ArrayList<float[]>();
            PathSimulator simulator = new PathSimulator(protocol);
            simulator.addObservationListener(this);
            
            simulator.runSimulation(startTime,
                    endTime,
                    SIMULATION_STEP_TIME);
            simulator.removeObservationListener(this);
        }        
        runComplete = true;        
    }

    public float[][][] getObservations()
    {
        if (!runComplete)
        {
            throw new IllegalStateException("call run() first");
        }
        return interpolatedObservations;
    }
    
    /**
     * Names of the observables, which follow the time and fluorescence in each observation.
     */
    public static String[] getObservableNames()
    {
        return new String[] {
            "ADBE Vesicles",
            "CME Vesicles",
            "Endosomes",
            "RP Vesicles",
            "RRP Vesicles",
            "PM Vesicles",
            "Pre Endosomes",
            "RP Pre Vesicles",
            "RRP Pre Vesicles",
            "PM Pre Vesicles",
        };
    }
    
    @Override
    public void observation(VesicleModelState state, double time, boolean finalEvent)
    {
        // The count order must match getObservableNames, since ChartDataModel pairs name i with
        // column i + 2.
        float[] observation = new float[] {
            (float)time,
            (float)state.getFluorescence(protocol.getConfiguration().fluorescenceType),
            state.getADBEVesicleCount(),
            state.getCMEVesicleCount(),
            state.endosomeVesicles.size(),
            state.rpVesicles.size(),
            state.rrpVesicles.size(),
            state.plasmaMembraneVesicles.size(),
            state.endosomePreVesicles.size(),
            state.rpPreVesicles.size(),
            state.rrpPreVesicles.size(),
            state.plasmaMembranePreVesicles.size(),
        };

        interimObservations[currentRunIndex].add(observation);

        if (finalEvent)
        {
            // The span passed is endTime - startTime, so the grid covers the whole run.
            interpolatedObservations[currentRunIndex] = interpolateObservations(interimObservations[currentRunIndex], startTime, endTime - startTime, SIMULATION_STEP_TIME);            
        }
    }
    
    /**
     * Sample-and-hold resampling: each grid point takes a copy of the latest observation at or
     * before it, with the time replaced by the grid time. A span of 10 with step 0.1 gives 101
     * points. The list must be non-empty.
     */
    static float[][] interpolateObservations(List<float[]> observations, float startTime, float totalTime, float stepTime)
    {
        int steps = (int)(totalTime / stepTime) + 1;
        float firstObservationTime = observations.get(0)[OBS_TIME];
        int observableCount = observations.get(0).length - 1;
        float [][] result = new float[steps][];
        
        int firstStep = 0;
        // Grid points earlier than the first observation get all-zero rows that carry only their
        // time.
        while (startTime + firstStep * stepTime < firstObservationTime && firstStep < steps)
        {
            result[firstStep] = new float[observableCount + 1];
            result[firstStep][OBS_TIME] = startTime + firstStep * stepTime;
            firstStep++;
        }
        
        if (firstStep >= steps)
        {
            return result;
        }
        
        int observationIndex = 0;
        float  nextObservationTime;
        for (int step = firstStep; step < steps; step++)
        {
            float currentStepTime = startTime + step * stepTime;

            if (observationIndex + 1 < observations.size())
            {
                nextObservationTime = observations.get(observationIndex + 1)[OBS_TIME];
                // Advances to the last observation whose time is at or before the grid time. With
                // observations at 0, 0.25 and 0.4, grid point 0.3 moves to the 0.25 row and stops
                // because 0.4 is later. After the last observation its values are held to the end.
                while (nextObservationTime <= currentStepTime)
                {
                    observationIndex++;
                    if (observationIndex + 1 < observations.size())
                    {
                        nextObservationTime = observations.get(observationIndex + 1)[OBS_TIME];
                    }
                    else
                    {
                        break;
                    }
                }
            }
            
            float[] currentObservation = observations.get(observationIndex);
            result[step] = new float[currentObservation.length];
            // Copied so that overwriting the time does not alter the stored observation, which
            // later grid points may reuse.
            System.arraycopy(currentObservation, 0, result[step], 0, currentObservation.length);
            result[step][OBS_TIME] = currentStepTime;            
        }
        
        return result;
    }
    
}
