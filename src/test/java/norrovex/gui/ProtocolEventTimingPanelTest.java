/*
 * Checks that a click on the timing panel finds the event whose bar lies under it, when the
 * protocol starts before zero.
 */
package norrovex.gui;

import static org.junit.Assert.assertSame;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;

import java.awt.Point;

import org.junit.Test;

public class ProtocolEventTimingPanelTest
{
	@Test
	public void barsArePlacedFromTheProtocolStartWhenItIsNegative()
	{
		ProtocolEvent early = ProtocolEvent.getNullEvent(-10, 10, "early");
		ProtocolEvent late = ProtocolEvent.getNullEvent(0, 10, "late");
		Protocol protocol = new Protocol();
		protocol.setEvents(early, late);
		ProtocolEventTimingPanel panel = new ProtocolEventTimingPanel();
		panel.setProtocol(protocol);
		// 400 px for 20 s: early spans x 20 to 220, late 220 to 420.
		panel.setSize(440, 120);

		// Placing the bars from time zero instead of -10 would shift both by 200 px. That would
		// put x 30 in late's bar and leave x 300 past every bar.
		assertSame(early, panel.getProtocolEventFromClick(new Point(30, 30)));
		assertSame(late, panel.getProtocolEventFromClick(new Point(300, 30)));
	}
}
