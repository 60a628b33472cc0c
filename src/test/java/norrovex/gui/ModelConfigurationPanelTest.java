/*
 * Checks two things. Each widget of the model configuration panel must write into the protocol's
 * configuration object. A configuration must also survive export to strings and import back.
 * Widgets are found by their visible text: a matching label stands for the component it labels,
 * and a matching check box stands for itself.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norrovex.model.Protocol;
import norrovex.model.VesicleModel.FluorescenceType;
import norrovex.model.VesicleModelConfiguration;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.Test;

public class ModelConfigurationPanelTest
{
	/**
	 * Reuses the depth-first search of ProtocolLibraryPanelTest. For a label it returns
	 * getLabelFor, which is null when the label names no component.
	 */
	private static Component find(Container container, String text)
	{
		Component found = ProtocolLibraryPanelTest.find(container, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())
				|| c instanceof JCheckBox && text.equals(((JCheckBox) c).getText()));
		return found instanceof JLabel ? ((JLabel) found).getLabelFor() : found;
	}

	@Test
	public void editsReachTheProtocolsConfiguration()
	{
		ModelConfigurationPanel panel = new ModelConfigurationPanel();
		Protocol protocol = new Protocol();
		panel.setProtocol(protocol);
		// The configuration is fetched before any edit, so the later asserts prove the panel
		// changes this same object rather than replacing it.
		VesicleModelConfiguration configuration = protocol.getConfiguration();

		((JCheckBox) find(panel, "CME active")).doClick();
		((JSpinner) find(panel, "Ratio of new CME vesicles to RRP")).setValue(0.75);
		((JSpinner) find(panel, "Active zone spaces available")).setValue(20);
		((JSpinner) find(panel, "Total vesicles in system")).setValue(5);
		((JComboBox<?>) find(panel, "Fluorescent marker")).setSelectedItem("pHluorin");

		// The single click leaves CME off, so it starts on; ADBE is never touched and is expected
		// on.
		assertFalse(configuration.cme);
		assertTrue(configuration.adbe);
		assertEquals(0.75, configuration.rrpCmeVesicleRatio, 0);
		// Spaces are set to 20 before the total is set to 5, so the later total must be stored as
		// 20.
		assertEquals(20, configuration.rrpSpacesAvailable);
		// Never stored below the RRP spaces.
		assertEquals(20, configuration.totalVesicleCount);
		assertEquals(FluorescenceType.PHLUORIN, configuration.fluorescenceType);

		((JSpinner) find(panel, "Total vesicles in system")).setValue(300);
		// 300 is above the 20 spaces, so it is stored unchanged; the floor acts only from below.
		assertEquals(300, configuration.totalVesicleCount);
	}

	@Test
	public void aConfigurationSurvivesExportAndImport()
	{
		VesicleModelConfiguration configuration = new VesicleModelConfiguration(false, true, 0.45, 7, 250, FluorescenceType.FM210);
		// assertEquals relies on equals comparing the field values, since import builds a new
		// object.
		assertEquals(configuration, VesicleModelConfiguration.importData(configuration.exportData()));
		try
		{
			// The fourth field, "ten", cannot be read as a number, so import must throw. Any
			// IllegalArgumentException, including NumberFormatException, satisfies the catch.
			VesicleModelConfiguration.importData(new String[] { "true", "true", "0.3", "ten", "100", "FM143" });
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
