/*
 * Builds the main window and checks its six tabs before and after a protocol file is loaded. The
 * file is written by Protocol.save into a temporary folder. The window is reached as the library
 * panel's ancestor and disposed in finally.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import norrovex.model.Protocol;

import java.awt.Window;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NorroVexTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void startsWithLibraryOnlyAndEnablesAllTabsOnceAProtocolIsLoaded() throws Exception
	{
		File file = folder.newFile("assay.protocol");
		new Protocol().save(file);

		NorroVex norroVex = new NorroVex();
		ProtocolLibraryPanel libraryPanel = norroVex.getProtocolLibraryPanel();
		Window window = SwingUtilities.getWindowAncestor(libraryPanel);
		try
		{
			// The cast holds only while the library panel is a direct child of the tabbed pane.
			JTabbedPane tabs = (JTabbedPane) libraryPanel.getParent();
			String[] titles = {"Protocol library", "Protocol", "Model Configuration", "Observations", "Simulation", "Inference"};
			assertEquals(titles.length, tabs.getTabCount());
			for (int i = 0; i < titles.length; i++)
			{
				assertEquals(titles[i], tabs.getTitleAt(i));
				// Before any protocol exists only tab 0, the library, is enabled.
				assertEquals(i == 0, tabs.isEnabledAt(i));
			}

			// Loading also selects the protocol, as the assertion on getSelectedProtocol shows.
			libraryPanel.actionLoad(file);

			for (int i = 0; i < titles.length; i++)
				assertTrue(tabs.isEnabledAt(i));
			assertFalse(libraryPanel.getSelectedProtocol() == null);
		}
		finally
		{
			// Disposing in finally frees the window even when an assertion fails.
			window.dispose();
		}
	}
}
