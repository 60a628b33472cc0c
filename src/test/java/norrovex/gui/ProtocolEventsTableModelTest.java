/*
 * Exercises the events table model reached through its panel. Covered are adding and removing
 * rows, start-time edits that resort the events, rate text parsing, and tagging spread from the
 * default row. setUp builds events at 0 and 20 s, so the table has three rows. Row 0 holds the
 * protocol's default rates, and rows 1 and 2 hold the events in start order.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.Rates;
import norrovex.model.Rates.RateValue;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProtocolEventsTableModelTest
{
	// The event type editor needs a frame to own its dialog, as the main window is in the program.
	private final JFrame frame = new JFrame();
	private final Protocol protocol = new Protocol();
	/**
	 * Taken from the panel, so edits pass through the model the panel displays.
	 */
	private ProtocolEventsTableModel model;

	@Before
	public void setUp()
	{
		protocol.setEvents(ProtocolEvent.getNullEvent(0, 10, "first"), ProtocolEvent.getNullEvent(20, 10, "second"));
		ProtocolEventsPanel panel = new ProtocolEventsPanel(true);
		panel.setProtocol(protocol);
		model = panel.getEventsTableModel();
	}

	@After
	public void tearDown()
	{
		frame.dispose();
	}

	@Test
	public void eventsAreAddedAndRemovedButNotTheDefaultRow()
	{
		assertEquals(3, model.getRowCount());
		ProtocolEvent added = model.addNewEvent();
		assertEquals(4, model.getRowCount());
		assertTrue(protocol.events.contains(added));

		// Row 0 is the default rates, so asking to remove it leaves the count at 4.
		model.removeEvent(0);
		assertEquals(4, model.getRowCount());
		// getEventRow gives the added event's row; removing it leaves three rows and two events.
		model.removeEvent(model.getEventRow(added));
		assertEquals(3, model.getRowCount());
		assertEquals(2, protocol.events.size());
	}

	@Test
	public void editingAStartTimeResortsTheEvents()
	{
		ProtocolEvent first = protocol.events.get(0);
		// The text " 30 " is trimmed and parsed. It moves the first event after the one at 20,
		// making it event index 1 and table row 2.
		model.setValueAt(" 30 ", 1, ProtocolEventsTableModel.COLINDEX_START_TIME);
		assertEquals(30.0, first.getStartTime(), 0);
		assertSame(first, protocol.events.get(1));
		assertEquals(2, model.getEventRow(first));
	}

	@Test
	public void rateTextBecomesFixedClampedOrInherited()
	{
		int cme = ProtocolEventsTableModel.COLINDEX_CME;
		// "1.5" becomes a fixed rate, "-2" is clamped to 0, and blank text makes the rate inherit.
		model.setValueAt("1.5", 1, cme);
		assertEquals(new RateValue(1.5), protocol.events.get(0).getRates().values[Rates.RATE_CME]);
		model.setValueAt("-2", 1, cme);
		assertEquals(new RateValue(0.0), protocol.events.get(0).getRates().values[Rates.RATE_CME]);
		model.setValueAt("  ", 1, cme);
		assertSame(RateValue.INHERITED_RATE, protocol.events.get(0).getRates().values[Rates.RATE_CME]);
	}

	@Test
	public void tickingTheDyeOnTheDefaultRowTicksItOnEveryEvent()
	{
		model.setValueAt(Boolean.TRUE, 0, ProtocolEventsTableModel.COLINDEX_TAGGING);
		assertTrue(protocol.getDefaultRates().tagging);
		for (ProtocolEvent event : protocol.events)
			assertTrue(event.getRates().tagging);
		// Unticking on row 2, an event row, leaves the other event ticked; only the default row
		// spreads its value.
		model.setValueAt(Boolean.FALSE, 2, ProtocolEventsTableModel.COLINDEX_TAGGING);
		assertTrue(protocol.events.get(0).getRates().tagging);
	}
}
