/*
 * Runs a stochastic vesicle-recycling model over mutable state, the current Rates and a clock.
 * Each of five rules gives a propensity from a rate times a pool size, and apply moves a random
 * vesicle into a pending list with a due time of current time plus that rule's delta. updateDelays
 * then moves due vesicles into their target lists, and updatePh lowers pH as time advances.
 * resetState must come before the rules, updateDelays or updatePh are used, since state starts
 * null; setRates must come before any propensity is read.
 */
package norrovex.model;

import java.util.List;
import java.util.ListIterator;

import org.apache.commons.math3.util.FastMath;

public class VesicleModel {

	public enum FluorescenceType {
		FM143,
		FM210,
		PHLUORIN
	}

	private final static double PH_UNIT_CHANGE = 0.25;

	/**
	 * Delegates nextInt and nextDouble to one java.util.Random instance.
	 */
	Random random = new Random() {
		java.util.Random impl = new java.util.Random();

		@Override
		public int nextInt(int size) {
			return impl.nextInt(size);
		}

		@Override
		public double nextDouble() {
			return impl.nextDouble();
		}
	};

	Rates currentRates;

	double time;
	VesicleModelState state;

	final VesicleModelConfiguration configuration;

	public VesicleModel(VesicleModelConfiguration configuration) {
		this.configuration = configuration;
	}

	public VesicleModelState[] getInitialSampleStates(int amount) {
		VesicleModelState[] result = new VesicleModelState[amount];

		for (int i = 0; i < amount; i++) {
			result[i] = getInitialSampleState();
		}

		return result;
	}

	public abstract static class Rule {
		public abstract double getPropensity();

		public abstract void apply();
	}

	Rule exocytosisRule = new Rule() {

		@Override
		public double getPropensity() {
			// Example: rate 2 with 5 ready-pool vesicles gives propensity 10.
			return currentRates.values[Rates.RATE_EXOCYTOSIS].value * state.rrpVesicles.size();
		}

		@Override
		public void apply() {
			Vesicle vesicle = state.rrpVesicles.remove(random.nextInt(state.rrpVesicles.size()));
			// A released vesicle loses its type and tag and its pH resets to 1.
			vesicle.setValues(null, false, time + currentRates.values[Rates.DELTA_TIME_EXOCYTOSIS].value, 1);
			state.plasmaMembranePreVesicles.add(vesicle);
		}

	};

	Rule cmeRule = new Rule() {
		@Override
		public double getPropensity() {
			if (!configuration.cme) {
				return 0;
			}
			// Returning 0 when disabled means a selector that only picks positive propensities
			// never applies this rule.
			return currentRates.values[Rates.RATE_CME].value * state.plasmaMembraneVesicles.size();
		}

		@Override
		public void apply() {
			Vesicle vesicle = state.plasmaMembraneVesicles.remove(random.nextInt(state.plasmaMembraneVesicles.size()));
			vesicle.setValues(Vesicle.VesicleType.CME, currentRates.tagging, time + currentRates.values[Rates.DELTA_TIME_CME].value, 1);

			// Free ready-pool slots, clamped at 0; e.g. 10 slots, 7 ready and 2 pending leaves 1.
			int rrpSpaces = Math.max(0, configuration.rrpSpacesAvailable - state.rrpVesicles.size() - state.rrpPreVesicles.size());
			// With probability rrpCmeVesicleRatio, and only while a slot is free, the vesicle
			// heads to the ready pool; otherwise to the reserve pool.
			if (random.nextDouble() < configuration.rrpCmeVesicleRatio && rrpSpaces > 0) {
				state.rrpPreVesicles.add(vesicle);
			} else {
				state.rpPreVesicles.add(vesicle);
			}
		}

	};

	Rule adbeRule = new Rule() {

		@Override
		public double getPropensity() {
			if (!configuration.adbe) {
				return 0;
			}
			// Integer division counts whole groups of 20, e.g. 45 vesicles gives 2, so the
			// propensity is positive only when apply can remove 20 vesicles.
			return currentRates.values[Rates.RATE_ADBE].value * FastMath.floor(state.plasmaMembraneVesicles.size() / 20);
		}

		@Override
		public void apply() {
			// Bulk endocytosis takes up 20 plasma membrane vesicles at once
			for (int i = 0; i < 20; i++) {
				Vesicle vesicle = state.plasmaMembraneVesicles.remove(random.nextInt(state.plasmaMembraneVesicles.size()));
				vesicle.setValues(null, currentRates.tagging, time + currentRates.values[Rates.DELTA_TIME_ADBE].value, 1);
				state.endosomePreVesicles.add(vesicle);
			}
		}
	};

	Rule buddingRule = new Rule() {

		@Override
		public double getPropensity() {
			return currentRates.values[Rates.RATE_BUDDING].value * state.endosomeVesicles.size();
		}

		@Override
		public void apply() {
			Vesicle vesicle = state.endosomeVesicles.remove(random.nextInt(state.endosomeVesicles.size()));
			// Keeps tag and pH, marks the vesicle ADBE and sends it to the reserve pool.
			vesicle.setValues(Vesicle.VesicleType.ADBE, vesicle.tagged, time + currentRates.values[Rates.DELTA_TIME_BUDDING].value, vesicle.pH);
			state.rpPreVesicles.add(vesicle);
		}
	};

	Rule poolChangeRule = new Rule() {

		@Override
		public double getPropensity() {
			int spaces = Math.max(0, configuration.rrpSpacesAvailable - state.rrpVesicles.size() - state.rrpPreVesicles.size());
			// Zero whenever the ready pool has no free slots or the reserve pool is empty.
			return currentRates.values[Rates.RATE_POOL_CHANGE].value * state.rpVesicles.size() * spaces;
		}

		@Override
		public void apply() {
			Vesicle vesicle = state.rpVesicles.remove(random.nextInt(state.rpVesicles.size()));
			vesicle.setValues(vesicle.type, vesicle.tagged, time + currentRates.values[Rates.DELTA_TIME_POOL_CHANGE].value, vesicle.pH);
			state.rrpPreVesicles.add(vesicle);
		}

	};

	public void updateDelays() {
		updateDelays(state.plasmaMembranePreVesicles, state.plasmaMembraneVesicles);
		updateDelays(state.rrpPreVesicles, state.rrpVesicles);
		updateDelays(state.rpPreVesicles, state.rpVesicles);
		updateDelays(state.endosomePreVesicles, state.endosomeVesicles);
	}
	
	/**
	 * Field initializers run in textual order, so this array must follow the rule fields or it
	 * would hold nulls.
	 */
	private final Rule[] rules = {exocytosisRule, cmeRule, adbeRule, buddingRule, poolChangeRule};

	private void updateDelays(List<Vesicle> delayQueue, List<Vesicle> targetQueue) {
		ListIterator<Vesicle> vesicles = delayQueue.listIterator();

		while (vesicles.hasNext()) {
			Vesicle vesicle = vesicles.next();
			// A vesicle is due once the clock reaches its stored due time; its time is then reset
			// to the arrival time.
			if (time >= vesicle.time) {
				vesicles.remove();
				vesicle.setValues(vesicle.type, vesicle.tagged, time, vesicle.pH);
				targetQueue.add(vesicle);
			}
		}
	}

	/**
	 * The flags are copied into the current state if one exists; resetState and
	 * getInitialSampleState give the states they make the flags of the rates in force.
	 */
	public void setRates(Rates rates) {
		currentRates = rates;
		if (state != null) {
			copyPulseFlags(state);
		}
	}

	private void copyPulseFlags(VesicleModelState target) {
		// With no rates set, the target's flags are left as they are.
		if (currentRates != null) {
			target.acidPulsePresent = currentRates.acidPulsePresent;
			target.ammoniaPulsePresent = currentRates.ammoniaPulsePresent;
		}
	}

	public double getTime() {
		return time;
	}

	public Rule[] getRules() {
		return rules;
	}

	public void resetState(VesicleModelState state, double time) {
		// Rules change state in place, so the model keeps the result of clone() rather than the
		// caller's object.
		this.state = state.clone();
		this.time = time;
		copyPulseFlags(this.state);
	}

	public VesicleModelState getState() {
		return state;
	}

	public VesicleModelState getInitialSampleState() {
		VesicleModelState result = new VesicleModelState(configuration);
		copyPulseFlags(result);
		return result;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public void updatePh(double timeDelta) {
		// Example: a time step of 0.4 lowers pH by 0.1.
		double phChange = PH_UNIT_CHANGE * timeDelta;

		// Plasma membrane lists are not acidified; only pool and endosome lists are.
		updatePh(state.rrpPreVesicles, phChange);
		updatePh(state.rrpVesicles, phChange);
		updatePh(state.rpPreVesicles, phChange);
		updatePh(state.rpVesicles, phChange);
		updatePh(state.endosomePreVesicles, phChange);
		updatePh(state.endosomeVesicles, phChange);
	}

	private void updatePh(List<Vesicle> vesicles, double phChange) {
		for (Vesicle vesicle : vesicles) {
			// pH is clamped so it never drops below 0.
			vesicle.pH = Math.max(0, vesicle.pH - phChange);
		}
	}

}
