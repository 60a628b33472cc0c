package norrovex.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.FastMath;

/**
 * Given a model, protocol and starting state, run a simulation and notify observation listeners
 * periodically.
 *
 */
public class PathSimulator
{
    private StepSimulator stepSimulator;
    private Protocol protocol;
    /**
     * Much of the persistent data is held in the model.
     */
    private final VesicleModel model;
    private List<RateChangeEvent> rateChangeEvents = new ArrayList<RateChangeEvent>();
    /**
     * Index of the last applied rate change event, -1 before the first one.
     */
    private int eventIndex = -1;
    private final List<ObservationListener> observationListeners = new ArrayList<ObservationListener>();

    public PathSimulator(Protocol protocol)
    {
        this.protocol = protocol;
        model = new VesicleModel(protocol.getConfiguration());
        stepSimulator = new StepSimulator(model);
    }
    
    /**
     * Run the simulation from startTime to endTime, notifying the observation
     * listeners after each step.
     *  
     * @param startTime
     * @param endTime
     * @param timePerStep
     */
    public void runSimulation(float startTime, float endTime, float timePerStep)
    {        
        model.time = startTime;
        model.setRates(protocol.getDefaultRates());
        reset();
        
        // With no rate change events the run returns without sending any observation, so a
        // MultipleSimulator run would leave its result null.
        if ( !hasNextRateChangeEvent())
        {
            // won't have any observations, no point in doing any more work.
            return;
        }
        
        // in case the first rate change event kicks in before the first frame
        if (isTimeForNextRateChangeEvent(model.time))
        {
            model.setRates(nextRateChangeEvent().rates);
        }
        
        // run the simulation!
        model.state = model.getInitialSampleState();
        notifyObservationListeners(false);
        
        while (true)
        {            
            double stepEndTime;        
            // A loop, so several events due at the same time apply in order and only the last
            // one's rates stay in force.
            while (isTimeForNextRateChangeEvent(model.time))
            {
                // put in the new rates...
                model.setRates(nextRateChangeEvent().rates);
            }

            // Steps end on the next multiple of timePerStep or at the next rate change, whichever
            // comes first, so events are never stepped over.
            stepEndTime = getNextEndTime(model.time, timePerStep);
                
            model.state = stepSimulator.runSimulation(model.time,
                    stepEndTime,
                    model.state);

            // A stalled model jumps straight to the next event's time and resumes with its rates.
            if (stepSimulator.noRulesPossible && hasNextRateChangeEvent())
            {
                // Occurs when effectively 0 rates across the board
                // Don't want to abort as a 0 rate in any event,
                // other than the first, should not terminate the whole
                // procedure
                // TODO: review - Do we only want to go beyond this point if the model is
                //                not in an absorbing state? If it is in an absorbing state,
                //                does it even matter going to the next phase of the protocol?
                RateChangeEvent rateChangeEvent = nextRateChangeEvent();
                model.setRates(rateChangeEvent.rates);
                // reset noRulesPossible flag and update model time
                // possible issue: first observation of new rate will have longer time period than expected
                model.time = rateChangeEvent.time;
                
                // TODO: review - perhaps add observation for the 'missingDataPoint' occurence each time?
                    
                stepSimulator.noRulesPossible = false;
            }

            // The final step is reported twice, once as non-final and once with finalEvent true.
            notifyObservationListeners(false);
            // check for termination condition
            if (stepSimulator.noRulesPossible || model.time >= endTime)
            {
                // only want to get here once the final observation has been calculated
                // (contains final)
                notifyObservationListeners(true);
                break;
            }

        }                
    }
    
    /**
     * Run a simulation starting at time 0.
     * @param endTime
     * @param timePerStep - Step time to be used
     */
    public void runSimulation(float endTime, float timePerStep)
    {
        runSimulation(0f, endTime, timePerStep);
    }

    private double getNextEndTime(double currentTime, double timePerStep)
    {
        // Flooring gives the grid point at or before the current time, so the next one is never
        // skipped; the slack lets a time just short of a grid point count as reaching it, so
        // steps are never shorter than rounding error.
        int eventsSoFar = (int)FastMath.floor(currentTime / timePerStep + 1e-9);
        double result = timePerStep * (eventsSoFar + 1);
        if (!hasNextRateChangeEvent())
        {
            return result;
        }
        return Math.min(result, getNextRateChangeEventTime());
    }

    private void updateRateChangeEvents()
    {
        rateChangeEvents = protocol.getRateChangeEvents();
    }

    private void reset()
    {
        eventIndex = -1;
        updateRateChangeEvents();
    }

    private boolean hasNextRateChangeEvent()
    {
        if (eventIndex + 1 < rateChangeEvents.size())
        {
            return true;
        }
        return false;
    }

    private RateChangeEvent nextRateChangeEvent()
    {
        // Advances the cursor; callers must check hasNextRateChangeEvent first.
        return rateChangeEvents.get(++eventIndex);
    }

    /**
     * The next RateChangeEvent should have a time that is less than or equal to
     * the time passed in.
     */
    private boolean isTimeForNextRateChangeEvent(double time)
    {
        if (!hasNextRateChangeEvent())
        {
            return false;
        }
        if (time >= rateChangeEvents.get(eventIndex + 1).time)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Should only call if hasNextRateChangeEvent() returns true;
     */
    private double getNextRateChangeEventTime()
    {
        return rateChangeEvents.get(eventIndex + 1).time;
    }
    
    public void addObservationListener(ObservationListener listener)
    {
        observationListeners.add(listener);
    }
    
    public void removeObservationListener(ObservationListener listener)
    {
        observationListeners.remove(listener);
    }

    private void notifyObservationListeners(boolean finalEvent)
    {
        for (ObservationListener listener : observationListeners)
        {
            listener.observation(model.state, model.time, finalEvent);
        }
    }
    
}
