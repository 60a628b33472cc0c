/*
 * Checks how observation files loaded from CSV reach the protocol. Ticking the correction check
 * box hands the protocol the corrected observations. Opening a second file must untick it, disable
 * the spinner and hand over the raw observations again.
 */
package norrovex.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import norrovex.model.Protocol;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;
import javax.swing.JSpinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObservationsPanelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text with the platform default charset into a new file in the temporary folder;
	 * newFile throws if the name is already taken.
	 */
	private File csv(String name, String text) throws Exception
	{
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	@Test
	public void aSecondFileStartsUncorrectedAndReachesTheProtocol() throws Exception
	{
		ObservationsPanel panel = new ObservationsPanel();
		Protocol protocol = new Protocol();
		panel.setProtocol(protocol);
		// Without a file there is nothing to fit against.
		assertNull(protocol.getObservations());
		// The first row is a header; each later row holds a time and two traces.
		panel.openModel(csv("first.csv", "time,a,b\n0,10,11\n1,8,8\n2,6,7\n"));
		// The first check box found in the panel is taken to be the correction switch.
		JCheckBox correction = (JCheckBox) ProtocolLibraryPanelTest.find(panel, c -> c instanceof JCheckBox);
		correction.doClick();
		// assertSame: the protocol must hold the very object the panel's model returns, not a
		// copy.
		assertSame(panel.model.getCorrectedObservations(), protocol.getObservations());

		panel.openModel(csv("second.csv", "time,a,b\n0,20,21\n1,18,18\n2,16,17\n"));

		// All three checks concern the second file: the correction is reset and the protocol gets
		// the uncorrected data.
		assertFalse(correction.isSelected());
		assertFalse(ProtocolLibraryPanelTest.find(panel, c -> c instanceof JSpinner).isEnabled());
		assertSame(panel.model.getObservations(), protocol.getObservations());
	}
}
