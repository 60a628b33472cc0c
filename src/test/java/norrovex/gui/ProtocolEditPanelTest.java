/*
 * Checks two behaviours of the protocol edit panel. Setting the same saved protocol twice must
 * leave it unmodified, with its notes kept. Save must be enabled only while a protocol is set.
 * Each test creates a frame and disposes it in finally.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norrovex.model.Protocol;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtocolEditPanelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void reselectingASavedProtocolLeavesItUnmodified() throws Exception
	{
		// The event type editor needs a frame to own its dialog.
		JFrame frame = new JFrame();
		try
		{
			Protocol protocol = new Protocol();
			protocol.setExperimentNotes("Bath at 30 degrees");
			// Saving before the panel sees the protocol means any modified flag found at the end
			// comes from the panel.
			protocol.save(folder.newFile("notes.protocol"));
			ProtocolEditPanel panel = new ProtocolEditPanel();

			panel.setProtocol(protocol);
			// The repeated call with the same object is the case under test: it must not count as
			// an edit.
			panel.setProtocol(protocol);

			assertFalse(protocol.modified);
			assertEquals("Bath at 30 degrees", protocol.getExperimentNotes());
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void saveIsDisabledWithoutAProtocol()
	{
		JFrame frame = new JFrame();
		try
		{
			ProtocolEditPanel panel = new ProtocolEditPanel();
			// Found by its text, so renaming the button breaks this lookup with a
			// NullPointerException on save.isEnabled.
			JButton save = (JButton) ProtocolLibraryPanelTest.find(panel, c -> c instanceof JButton && "Save".equals(((JButton) c).getText()));

			panel.setProtocol(null);
			// With null the button is disabled; setting a protocol enables it again.
			assertFalse(save.isEnabled());
			panel.setProtocol(new Protocol());
			assertTrue(save.isEnabled());
		}
		finally
		{
			frame.dispose();
		}
	}
}
