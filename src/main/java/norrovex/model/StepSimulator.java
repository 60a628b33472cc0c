package norrovex.model;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.util.FastMath;

/**
 * norrovex.model.StepSimulator
 * 
 * Object for running the model of vesicles.
 */
public class StepSimulator {

	/**
	 * Holds the propensity of each rule as of the last update; the rule choice and the time step
	 * both read this cache.
	 */
	private final Map<VesicleModel.Rule, Double> activityMap;
	private final VesicleModel model;
	
	public boolean noRulesPossible;

	public StepSimulator(VesicleModel model) {
		this.activityMap = new HashMap<VesicleModel.Rule, Double>();
		this.model = model;
	}
	
	/**
	 * Run the simulation from initialTime to endTime
	 * 
	 * @param initialTime The start time of the simulation
	 * @param endTime The maximum time to run until
	 * @param initialSampleState The state to start the simulation from
	 * @return The model state at the end of the simulation
	 */
	public VesicleModelState runSimulation(double initialTime, double endTime, VesicleModelState initialSampleState) {
		noRulesPossible = false;
		
		model.resetState(initialSampleState, initialTime);

		updateActivityMap();
		// Up to 1000 failed attempts are tolerated per step. A failure also sets noRulesPossible,
		// so in practice the inner loop stops after one failure.
		while (true) {
			int clashes = 0;
			while (!runSingleEvent() && clashes < 1000 && !noRulesPossible) {
				clashes++;
				Thread.yield();
			}
			if (clashes >= 1000) {
				System.out.println("Aborted timepoint");
			}

			// The last step may go past endTime; the state returned is the one after that step.
			if (noRulesPossible || model.getTime() >= endTime) {
				break;
			}
		}

		return model.getState();
	}

	
	private void updateActivityMap() {
		// Delay queues are moved into their target pools before propensities are computed, so
		// newly arrived vesicles count.
		model.updateDelays();
			
		for (VesicleModel.Rule rule : model.getRules()) {
			double activity = rule.getPropensity();
			activityMap.put(rule, activity);
		}
	}

	private boolean runSingleEvent() {
		VesicleModel.Rule rule = pickRule();
		if (rule == null) {
			noRulesPossible = true;
			return false;
		}

		applyRule(rule);

		return true;
	}

	private void applyRule(VesicleModel.Rule rule) {
		rule.apply();

		// The time step uses the propensities from before the rule fired, since the map is
		// refreshed only afterwards.
		double timeDelta = getTimeDelta();
		model.updatePh(timeDelta);
		model.setTime(model.getTime() + timeDelta);

		updateActivityMap();
	}

	private double getTimeDelta() {
		double totalActivity = 0;
		for (Double activity : activityMap.values()) {
			totalActivity += activity;
		}

		// Exponential waiting time with mean 1/totalActivity. If the total is 0 the result is
		// infinite and time jumps beyond endTime.
		return -FastMath.log(FastMath.random()) / totalActivity;
	}

	private VesicleModel.Rule pickRule() {
		double totalActivity = 0;

		// Handle case of no possible events
		if (activityMap.size() == 0)
			return null;

		for (Map.Entry<VesicleModel.Rule, Double> entry : activityMap.entrySet()) {
			totalActivity += entry.getValue();
		}

		VesicleModel.Rule lastRule = null;
		// The float cast rounds the draw, so item can slightly exceed the total; lastRule then
		// returns the last positive rule as a fallback.
		double item = (float) (totalActivity * FastMath.random());
		// Rules with zero propensity are skipped. If all are zero this returns null, which ends
		// the run.
		for (Map.Entry<VesicleModel.Rule, Double> entry : activityMap.entrySet()) {
			if (entry.getValue() > 0) {
				lastRule = entry.getKey();
				if (item <= entry.getValue()) {
					return entry.getKey();
				}

				item -= entry.getValue();
			}
		}

		return lastRule;
	}

}
