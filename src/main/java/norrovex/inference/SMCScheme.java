package norrovex.inference;

import norrovex.model.Rates;
import norrovex.model.StepSimulator;
import norrovex.model.VesicleModel;
import norrovex.model.VesicleModelConfiguration;
import norrovex.model.VesicleModelState;
import norrovex.observations.Observations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.math3.util.FastMath;

/**
 * A sequential Monte Carlo scheme that is initialised
 * with an array of initial states, whose length must match {@link #particleCount}.
 * 
 * <p>The algorithm simulates each particle forward paired with an observation at
 * every time slot.
 * At the same time it measures how likely the particle is to explain that observation.
 * It resamples the state values based on these weights and continues in this way to
 * next time slot until the end. This allows a measure of how well it explains the
 * observations.
 * 
 * <p>To use, construct an instance and run it once. Read the final marginalLikelihood
 * field for the final marginal Likelihood value.
 */
public class SMCScheme {
	public double marginalLikelihood;
	public VesicleModelState[] sampleStates;
	public VesicleModelState[][] sampleStatesHistory;
	
	/**
	 * A callable class used to simulate a single state forward using a StepSimulator.
	 */
	@SuppressWarnings("boxing")
	static class SimThread implements Callable<VesicleModelState> {

		private final VesicleModelState initialState;
		private final double startTime;
		private final double endTime;
		private final StepSimulator simulator;
		
		/**
		 * Returns a new SimThread.
		 */
		public SimThread(Rates parameters, double startTime, double endTime, VesicleModelState initialState,
			VesicleModelConfiguration configuration) {
			super();
			this.initialState=initialState;
			this.startTime=startTime;
			this.endTime=endTime;
			final VesicleModel model=new VesicleModel(configuration);
			model.setRates(parameters);
			this.simulator=new StepSimulator(model);
		}

		/**
		 * Runs the simulation from the start time to the end time and returns the
		 * resulting state.
		 * 
		 * @return the state at the end time
		 */
		@Override
		public VesicleModelState call() throws Exception {
			return simulator.runSimulation(startTime,endTime,initialState);
		}
	}
	
	/**
	 * One shared pool of four threads serves every scheme, so particle simulations from all
	 * instances queue on it.
	 */
	private static final ExecutorService service=Executors.newFixedThreadPool(4);

	final Observations observations;
	final int particleCount;
	final double startTime, endTime;
	final VesicleModelConfiguration configuration; 
	
	/**
	 * Stays -1 when there are no observations; run then takes the no-observation path and never
	 * reads these indices.
	 */
	int startIndex=-1, endIndex=-1;
	final boolean runInSegment, runOutSegment;

	/**
	 * Returns a new SMCScheme to run the given particle count between the given times
	 * to explain the given observations using the given model. Use fixed parameters for
	 * all measurements in the whole simulation.
	 * 
	 * @param observations the observations that the model is attempting to explain
	 * @param particleCount the number of independent objects that remain after every time slot
	 * @param startTime simulation start time
	 * @param endTime simulation end time
	 * @param configuration the configuration for the model to run
	 */
	public SMCScheme(Observations observations, int particleCount, double startTime, double endTime,
		VesicleModelConfiguration configuration) {
		super();
		this.observations=observations;
		this.particleCount=particleCount;
		this.startTime=startTime;
		this.endTime=endTime;
		this.configuration=configuration;
		if (observations.frameCount==0) {
			runInSegment=false;
			runOutSegment=false;
		} else {
			startIndex=0;
			// startIndex is the first observation at or after startTime, capped at the last frame;
			// a start between frames adds a lead-in simulation step.
			while (startIndex<observations.frameCount-1&&observations.times[startIndex]<startTime) {
				startIndex++;
			}
			runInSegment=startTime!=observations.times[startIndex];
			endIndex=observations.frameCount-1;
			// endIndex is the last observation at or before endTime but never below startIndex; an
			// end past it adds a trailing step.
			while (endIndex>startIndex&&observations.times[endIndex]>endTime) {
				endIndex--;
			}
			runOutSegment=endTime!=observations.times[endIndex];
		}
	}
	
	/**
	 * Runs the simulation with the given parameters, and the given initial states
	 * (as if they were initialised in the VesicleModel). The number of these must
	 * equal {@link #particleCount}.
	 * 
	 * @param parameters the model parameters
	 * @param initialStates the initial states, of length {@link #particleCount}
	 */
	public void run(Rates parameters, VesicleModelState[] initialStates) {
		if (initialStates.length!=particleCount) {
			throw new IllegalArgumentException("Invalid number of initial states");
		}
		
		if (observations.frameCount==0) {
			runNoObservations(parameters,initialStates);
			return;
		}
		
		// History size counts all frames plus the lead-in and trailing steps, though only frames
		// startIndex to endIndex are used, so trailing slots can stay null.
		int totalHistoryFrames=observations.frameCount+(runInSegment?1:0)+(runOutSegment?1:0);
		int indexHistoryFrame=0;
		marginalLikelihood=0;
		sampleStates=initialStates;
		sampleStatesHistory=new VesicleModelState[totalHistoryFrames][];
		//Run the first segment to the first observation, perform the stats here.
		if (runInSegment) {
			sampleStatesHistory[indexHistoryFrame++]=sampleStates;
			sampleStates=simulateForward(startTime,observations.times[startIndex],sampleStates,parameters);
		}
		double[] weights=calculateWeights(sampleStates,parameters,startIndex);
		//Add the log of the mean weight to the marginal likelihood
		double meanWeight=getMeanWeight(weights);
		// A mean weight of zero would make the log negative infinity, so it adds a fixed penalty
		// of -100 instead.
		marginalLikelihood+=meanWeight==0?-100:FastMath.log(meanWeight);
		//Resample from the sample states set represented by the weights, into a sampleStates set of the same size
		sampleStates=resampleStates(sampleStates,weights);
		sampleStatesHistory[indexHistoryFrame++]=sampleStates;
		//Now simulate all states forward in turn
		for (int timeIndex=startIndex;timeIndex<endIndex;timeIndex++) {
			double stepStartTime=observations.times[timeIndex];
			double stepEndTime=observations.times[timeIndex+1];
			sampleStates=simulateForward(stepStartTime,stepEndTime,sampleStates,parameters);
			weights=calculateWeights(sampleStates,parameters,timeIndex+1);
			meanWeight=getMeanWeight(weights);
			marginalLikelihood+=meanWeight==0?-100:FastMath.log(meanWeight);
			//Resample from the sample states set represented by the weights, into a sampleStates set of the same size
			sampleStates=resampleStates(sampleStates,weights);
			sampleStatesHistory[indexHistoryFrame++]=sampleStates;
		}
		//We are now at the end time, so we can use sampleStates for the output sample
		if (runOutSegment) {
			sampleStates=simulateForward(observations.times[endIndex],endTime,sampleStates,parameters);
			sampleStatesHistory[indexHistoryFrame++]=sampleStates;
		}
	}

	/*
	 * Performs the simulation when there are no observations 
	 */
	private void runNoObservations(Rates parameters, VesicleModelState[] initialStates) {
		sampleStates=initialStates;
		sampleStatesHistory=new VesicleModelState[2][];
		// With no observations the likelihood is 0, the log of 1, so segments without data do not
		// change a run total.
		marginalLikelihood=0;
		sampleStatesHistory[0]=sampleStates;
		sampleStates=simulateForward(startTime,endTime,sampleStates,parameters);
		sampleStatesHistory[1]=sampleStates;
	}

	/*
	 * Returns the mean weight of the given weights.
	 */
	private double getMeanWeight(double[] weights) {
		double result=0;
		for (double d : weights) {
			// Weights must be probabilities between 0 and 1; anything else stops the run.
			if (d<0||d>1) {
				throw new RuntimeException("Weight invalid: "+d);
			}
			result+=d;
		}
		return result/weights.length;
	}

	/*
	 * Calculates the weights compared to observation at the given time index.
	 */
	private double[] calculateWeights(VesicleModelState[] states, Rates parameters, int timeIndex) {
		double[] result=new double[states.length];
		double observationMean=observations.scaledMeans[timeIndex];
		double observationStdDev=observations.scaledStandardDeviations[timeIndex];
		//Avoid a zero standard deviation
		if (observationStdDev==0) {
			// Replaces a zero spread with 0.1 so the weight computation has a usable width.
			observationStdDev=0.1;
		}
		for (int i=0;i<states.length;i++) {
			result[i]=states[i].calculateWeight(observationMean,observationStdDev,parameters,
				configuration.fluorescenceType);
		}
		return result;
	}
	
	/*
	 * Resamples the given states under the given weights and returns as a new array.
	 */
	private VesicleModelState[] resampleStates(VesicleModelState[] states, double[] weights) {
		double totalWeight=0;
		for (double weight : weights) {
			totalWeight+=weight;
		}
		VesicleModelState[] result=new VesicleModelState[states.length];
		for (int i=0;i<states.length;i++) {
			// Each draw is a point along the running sum of weights, so a particle is picked with
			// chance proportional to its weight; weights 0.1, 0.3, 0.6 give 10%, 30% and 60%.
			double point=FastMath.random()*totalWeight;
			result[i]=resampleState(states,weights,point);
		}
		return result;
	}
	
	/*
	 * Returns the resampled state from the states at position point.
	 */
	private VesicleModelState resampleState(VesicleModelState[] states, double[] weights, double point) {
		double current=0;
		for (int i=0;i<weights.length;i++) {
			current+=weights[i];
			if (point<=current) {
				return states[i];
			}
		}
		// Catches rounding where the point is past the last running sum.
		return states[states.length-1];
	}

	/*
	 * Simulates each of the given states forward between the given times in parallel
	 * and returns the resulting states.
	 */
	VesicleModelState[] simulateForward(final double stepStartTime, final double stepEndTime,
		VesicleModelState[] initialStates,
		final Rates parameters) {
		List<Future<VesicleModelState>> futuresList=new ArrayList<Future<VesicleModelState>>();
		for (VesicleModelState state : initialStates) {
			futuresList.add(service.submit(
				new SimThread(parameters,stepStartTime,stepEndTime,state,configuration)));
		}
		VesicleModelState[] result=new VesicleModelState[initialStates.length];
		for (int i=0;i<result.length;i++) {
			try {
				// Results are collected in submission order, so result i follows initial state i;
				// a failed simulation only prints and leaves a null entry.
				result[i]=futuresList.get(i).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
