/*
 * Searches the protocol's inferred rates with a Metropolis-style random walk scored by sequential
 * Monte Carlo. Each iteration clones the last accepted protocol, perturbs one inferred rate chosen
 * in round-robin order, and scores it by running an SMCScheme over each rate-change segment,
 * passing the particle states from one segment into the next. Proposals are accepted by the ratio
 * of their marginal likelihoods, and listeners hear about every iteration and every acceptance.
 * The round-robin cursor and rate total are instance fields that runOverall resets, so one
 * instance runs one search at a time.
 */
package norrovex.inference;

import norrovex.model.Calculations;
import norrovex.model.InferenceListener;
import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.RateChangeEvent;
import norrovex.model.Rates;
import norrovex.model.VesicleModel;
import norrovex.model.VesicleModelState;
import norrovex.observations.Observations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.FastMath;

public class InferenceOverallModel {
	/**
	 * Infers the inferred rates of the given protocol against the given observations
	 * and returns the last accepted protocol.
	 * 
	 * @param protocol the protocol to start from
	 * @param observations the observations to explain
	 * @param particleCount the number of particles per simulation
	 * @param nIterations the number of iterations
	 * @return the last accepted protocol, or the given protocol if it has no inferred rates
	 */
	public Protocol runOverall(Protocol protocol, final Observations observations, final int particleCount, int nIterations) {
		// Returning early also keeps inferredRateTotal from being zero, which would make the
		// modulo in setProposalParameters divide by zero.
		if (!hasInferredRates(protocol)) {
			return protocol;
		}
		inferredRateTotal=countInferredRateTotal(protocol); 
		currentInferredRate=0;
		// Cloning leaves the caller's protocol unchanged; a protocol named "exp1" becomes
		// "exp1-inferred".
		protocol=protocol.clone();
		protocol.setExperimentName(protocol.getExperimentName()+"-inferred");
		// Negative infinity ensures the first proposal is always accepted.
		double marginalY=Double.NEGATIVE_INFINITY;
		for (int i=1;i<=nIterations;i++) {
			// Each proposal starts from the last accepted protocol, so rejected proposals are
			// simply dropped.
			Protocol proposalProtocol=protocol.clone();
			setProposalParameters(proposalProtocol);
			List<RateChangeEvent> rateEvents=proposalProtocol.getRateChangeEvents();
			VesicleModel model=new VesicleModel(protocol.getConfiguration());
			model.setRates(rateEvents.get(0).rates);
			
			// Particles are drawn once per iteration and then carried through every segment.
			VesicleModelState[] sampleStates=model.getInitialSampleStates(particleCount);
			double simulationEndTime=protocol.getEndTime();
			double newMarginalY=0.0;
			for (int rateIndex=0;rateIndex<rateEvents.size();rateIndex++) {
				RateChangeEvent rateChangeEvent=rateEvents.get(rateIndex);
				double startTime=rateChangeEvent.time;
				// A segment runs from its event time to the next event's time or the protocol end,
				// whichever is earlier; events at 0 and 50 with end 100 give segments 0 to 50 and
				// 50 to 100.
				double endTime=simulationEndTime;
				if (rateIndex<rateEvents.size()-1) {
					endTime=Math.min(endTime, rateEvents.get(rateIndex+1).time);
				}
				
				model.setRates(rateChangeEvent.rates);
				
				Observations eventObservations=observations.getSubset(startTime, endTime);
				final SMCScheme smcScheme=new SMCScheme(eventObservations,particleCount,startTime,endTime,protocol.getConfiguration());
				smcScheme.run(rateChangeEvent.rates,sampleStates);
				if (Double.isNaN(smcScheme.marginalLikelihood)||Double.isInfinite(smcScheme.marginalLikelihood)) {
					System.err.println(smcScheme.marginalLikelihood);
				}
				// Each SMC run adds up log mean weights, so summing over segments gives the log of
				// the whole protocol's likelihood.
				newMarginalY+=smcScheme.marginalLikelihood;
				// The final particles of this segment seed the next one.
				sampleStates=smcScheme.sampleStates;
			}
			fireCurrentIteration(i,newMarginalY);
			//Compute the ratio
			double acceptance=FastMath.exp(newMarginalY-marginalY);
			//If the proposal distribution is symmetric, then the ratio is now just the ratio of integrated likelihoods
			boolean accepted=acceptance>=1||marginalY==Double.NEGATIVE_INFINITY;
			if (!accepted) {
				double trial=FastMath.random();
				// Accepts with probability equal to the ratio, so a ratio of 0.135 is accepted
				// about 13.5% of the time.
				accepted=trial<acceptance;
			}
			if (accepted) {
				System.out.println("Accepted: "+newMarginalY+", previous: "+marginalY);
				marginalY=newMarginalY;
				protocol=proposalProtocol;
				fireCandidateFound(i,protocol,marginalY);
				Thread.yield();
			}
		}
		return protocol;
	}
	
	/*
	 * Returns the total number of inferred rates used in the given protocol.
	 */
	private int countInferredRateTotal(Protocol protocol) {
		int total=0;
		for (ProtocolEvent event : protocol.events) {
			// The count must match the order setProposalParameters walks the rates in.
			for (int i=0;i<Rates.VALUES_LENGTH;i++) {
				Rates.RateValue value=event.getRates().values[i];
				if (value.type==Rates.RateValue.Type.INFERRED) {
					total++;
				}
			}
		}
		// Default rates are counted after all event rates, matching the order
		// setProposalParameters walks them in.
		for (int i=0;i<Rates.VALUES_LENGTH;i++) {
			Rates.RateValue value=protocol.getDefaultRates().values[i];
			if (value.type==Rates.RateValue.Type.INFERRED) {
				total++;
			}
		}
		return total;
	}
	
	/**
	 * currentInferredRate is the position, in event-then-default order, of the next inferred rate
	 * to perturb.
	 */
	private int inferredRateTotal, currentInferredRate;

	/**
	 * Counts INFERRED values across events and then default rates, replaces only the one whose
	 * count equals the cursor, then moves the cursor on. With three inferred rates the positions
	 * perturbed go 0, 1, 2, 0, and so on.
	 */
	private void setProposalParameters(Protocol protocol) {
		int rateIndex=-1;
		for (ProtocolEvent event : protocol.events) {
			for (int i=0;i<Rates.VALUES_LENGTH;i++) {
				Rates.RateValue value=event.getRates().values[i];
				if (value.type==Rates.RateValue.Type.INFERRED) {
					rateIndex++;
					if (rateIndex==currentInferredRate) {
						event.getRates().values[i]=Calculations.getProposalParameter(value);
						break;
					}
				}
			}
			// The inner break only leaves the value loop; this check stops the event loop once the
			// target has been reached.
			if (rateIndex>=currentInferredRate) {
				break;
			}
		}
		// The target was not among the event rates, so counting continues into the default rates.
		if (rateIndex<currentInferredRate) {
			for (int i=0;i<Rates.VALUES_LENGTH;i++) {
				Rates.RateValue value=protocol.getDefaultRates().values[i];
				if (value.type==Rates.RateValue.Type.INFERRED) {
					rateIndex++;
					if (rateIndex==currentInferredRate) {
						protocol.getDefaultRates().values[i]=Calculations.getProposalParameter(value);
						break;
					}
				}
			}
		}
		currentInferredRate=(currentInferredRate+1)%inferredRateTotal;
	}
	
	private final List<InferenceListener> listeners=new ArrayList<InferenceListener>();

	public void addInferenceListener(InferenceListener listener) {
		listeners.add(listener);
	}
	
	public void removeInferenceListener(InferenceListener listener) {
		listeners.remove(listener);
	}
	
	private void fireCurrentIteration(int iteration, double marginal) {
		for (InferenceListener listener : listeners) {
			listener.setCurrentIteration(iteration,marginal);
		}
	}
	
	private void fireCandidateFound(int iteration, Protocol protocol, double marginal) {
		for (InferenceListener listener : listeners) {
			listener.candidateFound(iteration,protocol,marginal);
		}
	}

	private boolean hasInferredRates(Protocol protocol) {
		for (ProtocolEvent event : protocol.events) {
			for (Rates.RateValue value : event.getRates().values) {
				if (value.type==Rates.RateValue.Type.INFERRED) {
					return true;
				}
			}
		}
		for (Rates.RateValue value : protocol.getDefaultRates().values) {
			if (value.type==Rates.RateValue.Type.INFERRED) {
				return true;
			}
		}
		return false;
	}
}
