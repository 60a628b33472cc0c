package norrovex.model;

public interface ObservationListener
{
    /**
     * @param state
     * @param time
     * @param finalEvent this is the final observation in this PathSimulator run.
     */
    void observation(VesicleModelState state, double time, boolean finalEvent);
}
