/*
 * Runs the overall inference on a one-event protocol against six frames of two traces. A listener
 * records each iteration number and each candidate reported. One test expects no work when no rate
 * is marked inferred. The other expects, with one inferred rate, that the last candidate is
 * returned and differs from the input only in name and that rate.
 */
package norrovex.inference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import norrovex.model.InferenceListener;
import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.Rates;
import norrovex.observations.Observations;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InferenceOverallModelTest {

	/**
	 * JUnit creates a new instance for each test, so these lists start empty every time.
	 */
	private final List<Integer> iterations = new ArrayList<Integer>();
	private final List<Protocol> candidates = new ArrayList<Protocol>();

	private Protocol infer(Protocol protocol) {
		double[] times = { 0, 1, 2, 3, 4, 5 };
		double[][] values = { { 10, 11 }, { 8, 8 }, { 6, 7 }, { 5, 5 }, { 4, 5 }, { 4, 4 } };
		InferenceOverallModel model = new InferenceOverallModel();
		model.addInferenceListener(new InferenceListener() {
			public void setCurrentIteration(int iterationNumber, double lnProb) {
				iterations.add(iterationNumber);
			}

			public void candidateFound(int candidateNumber, Protocol candidate, double lnProb) {
				candidates.add(candidate);
			}
		});
		// With these arguments the second test expects iterations numbered 1 to 3.
		return model.runOverall(protocol, new Observations(times, values), 5, 3);
	}

	private static Protocol protocol() {
		Protocol protocol = new Protocol();
		protocol.setExperimentName("Fit");
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 5, "run"));
		return protocol;
	}

	@Test
	public void withoutInferredRatesTheProtocolComesBackUntouched() {
		Protocol protocol = protocol();
		// The same object comes back, not a copy, and the listener is never called.
		assertSame(protocol, infer(protocol));
		assertTrue(iterations.isEmpty() && candidates.isEmpty());
	}

	@Test
	public void anInferredRateIsProposedEveryIteration() {
		Protocol protocol = protocol();
		// Marked INFERRED with a starting value of 2.
		protocol.events.get(0).getRates().values[Rates.RATE_EXOCYTOSIS] = new Rates.RateValue(Rates.RateValue.Type.INFERRED, 2);

		Protocol result = infer(protocol);

		assertEquals(List.of(1, 2, 3), iterations);
		assertTrue(candidates.size() >= 1);
		// The returned protocol is the last candidate the listener received.
		assertSame(result, candidates.get(candidates.size() - 1));
		// The result's name is the input name with "-inferred" appended.
		assertEquals("Fit-inferred", result.getExperimentName());
		Rates.RateValue inferred = result.events.get(0).getRates().values[Rates.RATE_EXOCYTOSIS];
		// The value may move during the run, but the rate must stay marked inferred.
		assertEquals(Rates.RateValue.Type.INFERRED, inferred.type);
		// Put back the name and the inferred rate: nothing else differs.
		result.setExperimentName("Fit");
		result.events.get(0).getRates().values[Rates.RATE_EXOCYTOSIS] = protocol.events.get(0).getRates().values[Rates.RATE_EXOCYTOSIS];
		assertEquals(protocol, result);
	}
}
