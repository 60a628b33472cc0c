/*
 * Tests the vesicle model's endocytosis switches and the pulse flags a run starts with.
 * runFromPlasmaMembrane moves every RRP and RP vesicle onto the plasma membrane. It then runs 20 s
 * of steps with bulk endocytosis at rate 1 and budding at 0, so vesicles taken back stay in
 * endosome stages.
 */
package norrovex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import norrovex.model.VesicleModel.FluorescenceType;

import org.junit.Test;

public class VesicleModelTest {

	/**
	 * Runs a model whose vesicles all start on the plasma membrane, with bulk endocytosis at rate 1
	 * and no budding from endosomes.
	 */
	private static VesicleModelState runFromPlasmaMembrane(boolean cme, boolean adbe, int vesicles) {
		VesicleModelConfiguration configuration = new VesicleModelConfiguration(cme, adbe, 0.3, 10, vesicles, FluorescenceType.FM143);
		Rates rates = Rates.getDefaultRates();
		rates.values[Rates.RATE_ADBE] = new Rates.RateValue(1);
		rates.values[Rates.RATE_BUDDING] = new Rates.RateValue(0);
		VesicleModelState start = new VesicleModelState(configuration);
		// Both pools are copied before being cleared, so each vesicle ends up in exactly one list.
		start.plasmaMembraneVesicles.addAll(start.rrpVesicles);
		start.plasmaMembraneVesicles.addAll(start.rpVesicles);
		start.rrpVesicles.clear();
		start.rpVesicles.clear();
		VesicleModel model = new VesicleModel(configuration);
		model.setRates(rates);
		// Steps from time 0 to 20 starting from the prepared state.
		return new StepSimulator(model).runSimulation(0, 20, start);
	}

	@Test
	public void cmeAndAdbeDoNotTakeVesiclesBackWhileSwitchedOff() {
		VesicleModelState end = runFromPlasmaMembrane(false, false, 40);
		// With both switches off, all 40 vesicles stay on the membrane and none enters a
		// pre-vesicle stage.
		assertEquals(40, end.plasmaMembraneVesicles.size());
		assertEquals(0, end.endosomePreVesicles.size() + end.rrpPreVesicles.size() + end.rpPreVesicles.size());
	}

	@Test
	public void bulkEndocytosisTakesTwentyVesiclesAtATime() {
		VesicleModelState end = runFromPlasmaMembrane(false, true, 45);
		// 45 vesicles taken 20 at a time: two batches take 40, and the 5 left are too few for a
		// batch.
		assertEquals(5, end.plasmaMembraneVesicles.size());
		// With budding at 0, taken vesicles stay in endosome pre-vesicle or endosome stages.
		assertEquals(40, end.endosomePreVesicles.size() + end.endosomeVesicles.size());
	}

	@Test
	public void runsStartWithThePulseFlagsOfTheRatesInForce() {
		// Inference path: a fresh model given the rates, then a step run from a state without flags.
		VesicleModelConfiguration configuration = new VesicleModelConfiguration();
		Rates rates = Rates.getDefaultRates();
		rates.ammoniaPulsePresent = true;
		rates.acidPulsePresent = true;
		VesicleModel model = new VesicleModel(configuration);
		model.setRates(rates);
		// The starting state is built without flags, so flags set at the end must come from the
		// rates.
		VesicleModelState end = new StepSimulator(model).runSimulation(0, 1, new VesicleModelState(configuration));
		assertTrue(end.ammoniaPulsePresent && end.acidPulsePresent);

		// Simulation path: pHluorin with an ammonia pulse on the default rates and on both events.
		Protocol protocol = new Protocol();
		protocol.getConfiguration().fluorescenceType = FluorescenceType.PHLUORIN;
		protocol.getDefaultRates().ammoniaPulsePresent = true;
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 20, "first"), ProtocolEvent.getNullEvent(20, 20, "second"));
		for (ProtocolEvent event : protocol.events)
			event.getRates().ammoniaPulsePresent = true;
		MultipleSimulator simulator = new MultipleSimulator(protocol, 1);
		simulator.run();
		// Every row's first value must stay 1.0 with ammonia present throughout; the message names
		// the time of any failing row.
		for (float[] row : simulator.getObservations()[0])
			assertEquals("at " + row[0] + " s", 1.0f, row[1], 0f);
	}
}
