/*
 * Runs the inference panel through a real background run. The panel's error handler is swapped for
 * one that only records exceptions, so the tests can check what would have been reported.
 * runToTheEnd gives the protocol three frames of two traces and starts the run on the event
 * dispatch thread. It then polls until the panel no longer holds a running inference.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.Rates;
import norrovex.observations.Observations;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

public class InferencePanelTest
{
	// The event type editor needs a frame to own its dialog.
	private final JFrame frame = new JFrame();
	/**
	 * Exceptions handed to handleException, in arrival order, for the assertions to inspect.
	 */
	private final List<Exception> shown = new ArrayList<Exception>();
	private final InferencePanel panel = new InferencePanel()
	{
		@Override
		void handleException(Exception ex)
		{
			shown.add(ex);
		}
	};

	@After
	public void disposeFrame()
	{
		frame.dispose();
	}

	private void runToTheEnd(Protocol protocol) throws Exception
	{
		protocol.setObservations(new Observations(new double[] { 0, 1, 2 }, new double[][] { { 10, 11 }, { 8, 8 }, { 6, 7 } }));
		// setProtocol and runStart touch Swing state, so both run on the event dispatch thread,
		// and invokeAndWait returns only once they have.
		SwingUtilities.invokeAndWait(() -> {
			panel.setProtocol(protocol);
			panel.runStart();
		});
		// A one-element array lets the lambda below write the flag back. Polling stops after 200
		// waits of 50 ms, about 10 s, and the assertions then run whatever the state.
		boolean[] running = { true };
		for (int wait = 0; wait < 200 && running[0]; wait++)
		{
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> running[0] = panel.runningInference != null);
		}
	}

	@Test
	public void aRunWithNothingToInferLeavesNoProtocolToSave() throws Exception
	{
		Protocol protocol = new Protocol();
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 2, "run"));
		runToTheEnd(protocol);
		// With no rate marked inferred the run ends with no inferred protocol and reports nothing.
		assertNull(panel.inferredProtocol);
		assertTrue(shown.isEmpty());
	}

	@Test
	public void aFailedRunIsReported() throws Exception
	{
		// An inferred rate but no event to simulate.
		Protocol protocol = new Protocol();
		protocol.getDefaultRates().values[Rates.RATE_EXOCYTOSIS] = Rates.RateValue.getInferredRate();
		runToTheEnd(protocol);
		assertEquals(1, shown.size());
		// The failure must reach the handler wrapped in an ExecutionException, not as its bare
		// cause.
		assertTrue(shown.get(0) instanceof ExecutionException);
	}
}
