/*
 * Shows controls for one model configuration and writes each control change straight into the
 * attached configuration object. setProtocol loads the protocol's configuration values into the
 * controls and then keeps that object as the write target. Every checkbox, spinner and combo box
 * listener calls updateConfiguration, which copies all control values across at once. While no
 * configuration is attached, or while one is being loaded, updateConfiguration returns at once, so
 * control events then change only the widgets.
 */
package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.model.VesicleModel;
import norrovex.model.VesicleModelConfiguration;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ModelConfigurationPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final double FILL = TableLayout.FILL;
	private static final double PREFERRED = TableLayout.PREFERRED;
	
	private JCheckBox cmeCheckbox;
	private JCheckBox adbeCheckbox;
	private SpinnerNumberModel rrpCmeVesicleRatioModel;
	private SpinnerNumberModel rrpSpacesAvailableModel;
	private SpinnerNumberModel totalVesicleCountModel;
	private JComboBox fluorescenceTypeList;

	/**
	 * The object that updateConfiguration writes into; null means no protocol is attached or a new
	 * configuration is being loaded.
	 */
	private VesicleModelConfiguration configuration;
	
	public ModelConfigurationPanel()
	{
		setLayout(new BorderLayout());
		setName("Model Configuration");
		add(getControlPanel(), BorderLayout.CENTER);
	}

	private JPanel getControlPanel()
	{
		JPanel controlPanel = new JPanel();
		controlPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);

		// Labels go in column 2 and their controls in column 4, centred by the FILL columns on
		// each side; rows 1 to 11 hold the six controls and the last FILL row keeps them at the
		// top.
		controlPanel.setLayout(new TableLayout(new double[][] {
				{FILL, 10, PREFERRED, 5, PREFERRED, 10, FILL},
				{10, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, FILL} // rows
		}));
		
		// One listener serves both checkboxes and all three spinner models; each event rewrites
		// every field of the configuration, not just the one that changed.
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateConfiguration();
			}
		};
		
		cmeCheckbox = new JCheckBox("CME active", true);
		adbeCheckbox = new JCheckBox("ADBE active", true);
		cmeCheckbox.setBackground(NorroVex.COLOUR_CONTROL_BG);
		adbeCheckbox.setBackground(NorroVex.COLOUR_CONTROL_BG);

		cmeCheckbox.addChangeListener(changeListener);
		adbeCheckbox.addChangeListener(changeListener);
		
		controlPanel.add(cmeCheckbox, "2,1");
		controlPanel.add(adbeCheckbox, "2,3");
		
		// The ratio starts at 0.35 and stays between 0 and 1 in steps of 0.1, so one step up from
		// the default gives 0.45.
		rrpCmeVesicleRatioModel = new SpinnerNumberModel(0.35d, 0, 1, 0.1d);
		final JSpinner rrpCmeVesicleRatioSpinner = new JSpinner(rrpCmeVesicleRatioModel);
		final JLabel rrpCmeVesicleRatioLabel = new JLabel("Ratio of new CME vesicles to RRP");
		rrpCmeVesicleRatioLabel.setLabelFor(rrpCmeVesicleRatioSpinner);
		rrpCmeVesicleRatioModel.addChangeListener(changeListener);
		controlPanel.add(rrpCmeVesicleRatioLabel, "2,5");
		controlPanel.add(rrpCmeVesicleRatioSpinner, "4,5");

		rrpSpacesAvailableModel = new SpinnerNumberModel(10, 1, 1000, 1);
		final JSpinner rrpSpacesAvailableSpinner = new JSpinner(rrpSpacesAvailableModel);
		final JLabel rrpSpacesAvailableLabel = new JLabel("Active zone spaces available");
		rrpSpacesAvailableLabel.setLabelFor(rrpSpacesAvailableSpinner);
		rrpSpacesAvailableModel.addChangeListener(changeListener);
		controlPanel.add(rrpSpacesAvailableLabel, "2,7");
		controlPanel.add(rrpSpacesAvailableSpinner, "4,7");

		// Total vesicles default to 100, but updateConfiguration never stores fewer than the
		// active zone space count.
		totalVesicleCountModel = new SpinnerNumberModel(100, 1, 1000, 1);
		final JSpinner totalVesicleCountSpinner = new JSpinner(totalVesicleCountModel);
		final JLabel totalVesicleCountLabel = new JLabel("Total vesicles in system");
		totalVesicleCountLabel.setLabelFor(totalVesicleCountSpinner);
		totalVesicleCountModel.addChangeListener(changeListener);
		controlPanel.add(totalVesicleCountLabel, "2,9");
		controlPanel.add(totalVesicleCountSpinner, "4,9");

		// These display strings are what updateConfiguration maps to FluorescenceType values and
		// what setConfiguration selects, so renaming an entry means renaming it in both methods.
		fluorescenceTypeList = new JComboBox(new String[] {"FM1-43", "FM2-10", "pHluorin"});
		fluorescenceTypeList.setSelectedIndex(0);
		final JLabel fluorescenceTypeLabel = new JLabel("Fluorescent marker");
		fluorescenceTypeLabel.setLabelFor(fluorescenceTypeList);
		// A combo box reports a new selection through action events, not change events, so the
		// marker choice needs its own listener.
		fluorescenceTypeList.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				updateConfiguration();
			}
		});
		controlPanel.add(fluorescenceTypeLabel, "2,11");
		controlPanel.add(fluorescenceTypeList, "4,11");


		return controlPanel;
	}
	
	void updateConfiguration()
	{
		// With nothing attached, the change stays in the widgets only.
		if (configuration == null)
			return;
		
		configuration.cme = cmeCheckbox.isSelected();
		configuration.adbe = adbeCheckbox.isSelected();
		configuration.rrpCmeVesicleRatio = rrpCmeVesicleRatioModel.getNumber().doubleValue();
		configuration.rrpSpacesAvailable = rrpSpacesAvailableModel.getNumber().intValue();
		// The total is raised to at least the space count: with 50 spaces and a spinner total of
		// 20, the value stored is 50 while the spinner still shows 20.
		configuration.totalVesicleCount = Math.max(configuration.rrpSpacesAvailable, totalVesicleCountModel.getNumber().intValue());
		
		// The selected string maps back to the enum; an unknown string throws only after the other
		// fields have already been written.
		String fluorescenceTypeString = (String) fluorescenceTypeList.getSelectedItem();
		if ("FM1-43".equals(fluorescenceTypeString))
			configuration.fluorescenceType = VesicleModel.FluorescenceType.FM143;
		else if ("FM2-10".equals(fluorescenceTypeString))
			configuration.fluorescenceType = VesicleModel.FluorescenceType.FM210;
		else if ("pHluorin".equals(fluorescenceTypeString))
			configuration.fluorescenceType = VesicleModel.FluorescenceType.PHLUORIN;
		else
			throw new RuntimeException("Unknown fluorescence type");
	}

	public void setProtocol(Protocol protocol)
	{
		// A null protocol detaches the panel, and the controls keep showing the previous values.
		setConfiguration(protocol == null ? null : protocol.getConfiguration());
	}
	
	private void setConfiguration(VesicleModelConfiguration configuration)
	{
		// detached while the controls are filled in, so their listeners don't overwrite the new values
		this.configuration = null;
		if (configuration == null)
			return;
		
		cmeCheckbox.setSelected(configuration.cme);
		adbeCheckbox.setSelected(configuration.adbe);
		rrpCmeVesicleRatioModel.setValue(configuration.rrpCmeVesicleRatio);
		rrpSpacesAvailableModel.setValue(configuration.rrpSpacesAvailable);
		totalVesicleCountModel.setValue(configuration.totalVesicleCount);
		
		// The matching display string is selected; an enum value outside the three cases throws
		// before the configuration is attached, so the panel stays detached.
		switch(configuration.fluorescenceType)
		{
		case FM143:
			fluorescenceTypeList.setSelectedItem("FM1-43");
			break;
		case FM210:
			fluorescenceTypeList.setSelectedItem("FM2-10");
			break;
		case PHLUORIN:
			fluorescenceTypeList.setSelectedItem("pHluorin");
			break;
		default:
			throw new RuntimeException("Unknown fluorescence type");
		}
		// Attached only once every control shows the new values, so the next user edit writes a
		// consistent set.
		this.configuration = configuration;
	}
	
}
