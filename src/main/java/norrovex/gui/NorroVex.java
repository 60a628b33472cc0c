/*
 * Builds the main window, a tabbed pane of six lazily created panels with the protocol library
 * panel as the first tab. The window listens for selection changes on the library panel. On each
 * change it passes the selected protocol to the other five panels and enables their tabs only
 * while a protocol is selected. The library tab is never disabled.
 */
package norrovex.gui;

import norrovex.model.Protocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class NorroVex implements ProtocolSelectionListener {
	protected static final String WINDOW_TITLE = "FM-Sim v0.4";
	/**
	 * A shared background colour that EventTypeCellEditor also uses for its panels.
	 */
	public static final Color COLOUR_CONTROL_BG = new Color(0xccddff);
	/**
	 * Created during instance initialisation, before any panel, so Frame.getFrames() is non-empty
	 * from then on, which EventTypeCellEditor needs for its dialog owner.
	 */
	private JFrame frame = new JFrame(WINDOW_TITLE);
	private ProtocolLibraryPanel protocolLibraryPanel;
	private ProtocolEditPanel protocolEditPanel;
	private SimulatorPanel simulatorPanel;
	private ModelConfigurationPanel modelConfigurationPanel;
	private ObservationsPanel observationsPanel;
	private InferencePanel inferencePanel;
	private JTabbedPane tabbedPane;

	public NorroVex() throws Exception {
		super();
		
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().setLayout(new BorderLayout());
		
		{
			tabbedPane = new JTabbedPane();
			tabbedPane.add(getProtocolLibraryPanel());
			tabbedPane.add(getProtocolEditPanel());
			tabbedPane.add(getModelConfigurationPanel());
			tabbedPane.add(getObservationsPanel());
			tabbedPane.add(getSimulatorPanel());
			tabbedPane.add(getInferencePanel());
			
			// Every tab except the library tab at index 0 starts disabled.
			for (int i = 1; i < tabbedPane.getTabCount(); i++)
				tabbedPane.setEnabledAt(i, false);
			
			
			// Syncs the panels and tab states with whatever the library already has selected; it
			// must follow tab creation because selectedProtocolChanged reads tabbedPane.
			selectedProtocolChanged(getProtocolLibraryPanel().getSelectedProtocol());
			
			frame.getContentPane().add(tabbedPane, BorderLayout.CENTER);
		}
		
		frame.setMinimumSize(new Dimension(800, 580));
		// Sizes the window to its preferred size but no smaller than the 800x580 minimum.
		frame.pack();
		frame.setVisible(true);
	}

	private ModelConfigurationPanel getModelConfigurationPanel() {
		if (modelConfigurationPanel  == null)
			modelConfigurationPanel = new ModelConfigurationPanel();
		return modelConfigurationPanel;
	}

	private ObservationsPanel getObservationsPanel() {
		if (observationsPanel == null) {
			observationsPanel = new ObservationsPanel();
		}
		return observationsPanel;
	}

	/**
	 * Registers this window as the selection listener only when the panel is first created, so
	 * later calls return the same panel without registering again.
	 */
	ProtocolLibraryPanel getProtocolLibraryPanel() {
		if (protocolLibraryPanel == null) {
			protocolLibraryPanel = new ProtocolLibraryPanel();
			protocolLibraryPanel.addProtocolSelectionListener(this);
		}
		return protocolLibraryPanel;
	}

	private ProtocolEditPanel getProtocolEditPanel() {
		if (protocolEditPanel == null) {
			protocolEditPanel = new ProtocolEditPanel();
		}
		return protocolEditPanel;
	}

	private SimulatorPanel getSimulatorPanel() {
		if (simulatorPanel == null) {
			simulatorPanel = new SimulatorPanel();
		}
		return simulatorPanel;
	}

	private InferencePanel getInferencePanel() {
		if (inferencePanel == null) {
			inferencePanel = new InferencePanel();
		}
		return inferencePanel;
	}

	public static void main(String[] args) throws Exception {
		new NorroVex();
	}

	/**
	 * Every panel's setProtocol receives the same value, null included, and a null protocol
	 * disables tab 1 onward.
	 */
	public void selectedProtocolChanged(Protocol protocol) {
		System.out.println("NorroVex.selectedProtocolChanged");

		getProtocolEditPanel().setProtocol(protocol);
		getSimulatorPanel().setProtocol(protocol);
		getInferencePanel().setProtocol(protocol);
		getObservationsPanel().setProtocol(protocol);
		getModelConfigurationPanel().setProtocol(protocol);

		//activate the other tabs
		for (int i = 1; i < tabbedPane.getTabCount(); i++)
			tabbedPane.setEnabledAt(i, protocol != null);
	}

}
