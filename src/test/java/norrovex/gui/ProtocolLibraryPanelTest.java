/*
 * Tests the protocol library panel: its new and duplicate commands, loading a saved protocol back,
 * and the schematic drawn for the selected protocol. Commands are sent straight to actionPerformed
 * as command strings, with no button involved. The schematic tests paint into an image and check
 * pixel colours; one also shows the panel in a frame to check the schematic's width after a save.
 * It also holds find, the component search the other GUI tests share.
 */
package norrovex.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.Rates;
import norrovex.model.VesicleModel.FluorescenceType;
import norrovex.model.VesicleModelConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtocolLibraryPanelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ProtocolLibraryPanel panel = new ProtocolLibraryPanel();

	private void act(String command)
	{
		// The panel itself is the event source; only the command string selects the action.
		panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, command));
	}

	/**
	 * Depth first in getComponents order: each child is tested before its own children, so a
	 * matching container wins over anything inside it. The container passed in is never tested
	 * itself. Returns null when nothing matches.
	 */
	static Component find(Container container, Predicate<Component> wanted)
	{
		for (Component component : container.getComponents())
		{
			if (wanted.test(component))
				return component;
			if (component instanceof Container)
			{
				Component found = find((Container) component, wanted);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void newAddsTheAssayTemplateAndDuplicateCopiesIt()
	{
		// "new" adds and selects the assay template, named Assay, with three events, the second of
		// them electrical.
		act("new");
		Protocol assay = panel.getSelectedProtocol();
		assertEquals("Assay", assay.getExperimentName());
		assertEquals(3, assay.events.size());
		assertEquals(ProtocolEvent.EventType.ELECTRICAL, assay.events.get(1).getType());

		act("duplicate");
		Protocol copy = panel.getSelectedProtocol();
		// duplicate selects a distinct object named with " copy" appended and carrying equal
		// events.
		assertNotSame(assay, copy);
		assertEquals("Assay copy", copy.getExperimentName());
		assertEquals(assay.events, copy.events);
	}

	@Test
	public void aSavedProtocolLoadsBackEqual() throws Exception
	{
		// The protocol sets each kind of field the file holds. These are notes containing a comma,
		// a non-default configuration, an inferred default rate with a value, and tagging. The
		// events are an electrical event with a negative start, fixed and inferred rates and an
		// acid pulse, plus a chemical modifier.
		Protocol saved = new Protocol();
		saved.setExperimentName("Round trip");
		saved.setExperimentNotes("notes, with a comma");
		saved.setConfiguration(new VesicleModelConfiguration(false, true, 0.5, 12, 80, FluorescenceType.PHLUORIN));
		saved.getDefaultRates().values[Rates.RATE_CME] = new Rates.RateValue(Rates.RateValue.Type.INFERRED, 1.5);
		saved.getDefaultRates().tagging = true;
		ProtocolEvent electrical = ProtocolEvent.getElectricalEvent(-5, 10, "Stimulus", "20Hz");
		electrical.getRates().values[Rates.RATE_EXOCYTOSIS] = new Rates.RateValue(3.25);
		electrical.getRates().values[Rates.RATE_BUDDING] = Rates.RateValue.getInferredRate();
		electrical.getRates().acidPulsePresent = true;
		saved.setEvents(electrical, ProtocolEvent.getChemicalModifierEvent(0, 30, "Block", "Dynasore", "80uM"));
		File file = folder.newFile("round.protocol");
		saved.save(file);

		panel.actionLoad(file);

		// Equality after the load means each of those fields survived the round trip.
		assertEquals(saved, panel.getSelectedProtocol());

		File misfit = folder.newFile("misfit.protocol");
		// A single row with a third field does not fit the file layout, so the load must throw.
		java.nio.file.Files.write(misfit.toPath(), "\"Experiment name\",\"x\",\"extra\"\n".getBytes());
		try
		{
			panel.actionLoad(misfit);
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
		// The refused file must leave the earlier selection in place.
		assertEquals(saved, panel.getSelectedProtocol());
	}

	@Test
	public void theSelectedProtocolsSchematicIsShown()
	{
		// The schematic exists from construction, before any protocol is selected.
		ProtocolSchematicPanel schematic = (ProtocolSchematicPanel) find(panel, c -> c instanceof ProtocolSchematicPanel);
		assertNotNull(schematic);

		act("new");
		Protocol assay = panel.getSelectedProtocol();
		assay.addEvent(ProtocolEvent.getChemicalModifierEvent(10, 20, "Block", "Dynasore", "80uM"));
		// addEvent alone is followed by this call so that listeners such as the schematic see the
		// new event.
		assay.fireProtocolModified();
		// Sized by hand because the panel is not laid out inside a window here.
		schematic.setSize(900, 200);
		BufferedImage image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
		schematic.paint(image.getGraphics());

		// getRGB reports pixels of a TYPE_INT_RGB image as opaque, so white reads as 0xFFFFFFFF.
		// inked counts all non-white pixels; modifierRow counts those with y from 111 to 129, the
		// band where the modifier is expected.
		int white = 0xFFFFFFFF, inked = 0, modifierRow = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) != white)
				{
					inked++;
					if (y > 110 && y < 130)
						modifierRow++;
				}
		assertTrue(inked > 0);
		assertTrue(modifierRow > 0);

		// A pause with no description takes no width, so a modifier starting in it starts where
		// the next box does, at x = 10.
		assay.setEvents(ProtocolEvent.getNullEvent(0, 10, ""), ProtocolEvent.getElectricalEvent(10, 10, "A long electrical stimulus title", "20Hz"),
				ProtocolEvent.getChemicalModifierEvent(5, 10, "B", "D", "1uM"));
		assay.fireProtocolModified();
		image = new BufferedImage(900, 200, BufferedImage.TYPE_INT_RGB);
		schematic.paint(image.getGraphics());
		// At y 115, inside the modifier band, x 7 is still background while x 12 is already the
		// modifier's grey, 0xFF808080.
		assertEquals(white, image.getRGB(7, 115));
		assertEquals(0xFF808080, image.getRGB(12, 115));
	}

	@Test
	public void theSchematicKeepsItsWidthAfterSave() throws Exception
	{
		JFrame frame = new JFrame();
		try
		{
			// The frame is built and shown on the event dispatch thread, so layout completes there
			// before the width is read.
			SwingUtilities.invokeAndWait(() -> {
				act("new");
				frame.add(panel);
				frame.setSize(800, 600);
				frame.setVisible(true);
			});
			Component schematic = find(panel, c -> c instanceof ProtocolSchematicPanel);
			int width = schematic.getWidth();
			// A width above 100 shows the schematic was actually laid out by the frame.
			assertTrue(width > 100);

			// As Save does: write the protocol, then update its row.
			panel.getSelectedProtocol().save(folder.newFile("saved.protocol"));
			JTable table = (JTable) find(panel, c -> c instanceof JTable);
			// The row update is fired on the event dispatch thread. The empty invokeAndWait after
			// it returns only once all events queued before it have run, including any the update
			// posted.
			SwingUtilities.invokeAndWait(() -> ((AbstractTableModel) table.getModel()).fireTableRowsUpdated(0, 0));
			SwingUtilities.invokeAndWait(() -> {});

			// The schematic must keep the width it had before the save.
			assertEquals(width, schematic.getWidth());
		}
		finally
		{
			frame.dispose();
		}
	}
}
