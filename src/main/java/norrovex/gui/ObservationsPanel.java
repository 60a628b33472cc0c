/*
 * Loads a CSV of observations, charts it, and lets the user choose how error is shown and whether
 * a fixed decay correction applies, pushing the resulting observations into the current protocol.
 * The Open button leads to openModel, which builds an ObservationsModel, hands its observations to
 * the protocol, puts the model's raw and scaled mean plots into one combined chart, and then
 * refreshes both option panels. The inner panels read and write the outer model and protocol
 * fields directly, so they act on whatever openModel last installed. setProtocol must come first:
 * with no protocol, openModel returns without loading anything.
 */
package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.observations.ObservationsModel;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CrosshairLabelGenerator;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Crosshair;

public class ObservationsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final double FILL = TableLayout.FILL;
	private static final double PREFERRED = TableLayout.PREFERRED;	
	private static final Font CONTROL_TITLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 16);
	static final Color COLOUR_CONTROL_BG = NorroVex.COLOUR_CONTROL_BG;
	
	private ChartPanel combinedChartPanel;
	
	/**
	 * Starts as the shared EMPTY_MODEL sentinel; code compares against it by identity to decide
	 * whether data is loaded.
	 */
	ObservationsModel model = ObservationsModel.EMPTY_MODEL;
	/**
	 * Set from the last file that loaded without error, so the next Open dialog starts there; a
	 * failed load leaves it unchanged.
	 */
	File currentDirectory;
	
	private MeanDisplayOptionsPanel meanDisplayOptionsPanel;
	private DecayCorrectionPanel decayCorrectionPanel;
	
	/**
	 * Receives the observations; it is null until setProtocol is called, and while it is null
	 * openModel ignores every request.
	 */
	Protocol protocol;
	
	public ObservationsPanel()
	{
		setLayout(new BorderLayout());
		setName("Observations");
		
		// The charts panel is built first because combinedChartPanel must exist before openModel
		// can replace its chart.
		add(getChartsPanel(), BorderLayout.CENTER);
		add(getControlPanel(), BorderLayout.WEST);
	}
	
	private JPanel getControlPanel()
	{
		JPanel controlPanel = new JPanel();
		controlPanel.setBackground(COLOUR_CONTROL_BG);

		// One column with 10-pixel margins; rows 1, 3 and 5 hold the three sub panels and the FILL
		// row below keeps them packed at the top.
		controlPanel.setLayout(new TableLayout(new double[][] {
				{10, FILL, 10},		// cols
				{10, PREFERRED, 10, PREFERRED, 10, PREFERRED, FILL, 10} // rows
		}));
		
		controlPanel.add(getInputPanel(), "1,1");
		controlPanel.add(getMeanDisplayOptionsPanel(), "1,3");
		controlPanel.add(getDecayCorrectionPanel(), "1,5");

		return controlPanel;
	}

	/**
	 * Plain titled panel for a sub panel that is not a ControlSubPanel subclass, such as the input
	 * panel.
	 */
	private static JPanel getControlSubPanel(String title)
	{
		JPanel panel = new JPanel();
		initControlSubPanel(panel, title);
		panel.setBackground(COLOUR_CONTROL_BG);
		return panel;
	}
	
	/**
	 * Gives a panel the shared look: control background and an etched border with a centred title
	 * in bold 16-point sans serif. ControlSubPanel.setEnabled casts this border to TitledBorder.
	 */
	public static void initControlSubPanel(JPanel panel, String title)
	{
		panel.setBackground(COLOUR_CONTROL_BG);
		TitledBorder border = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(), title);
		border.setTitleFont(CONTROL_TITLE_FONT);
		border.setTitleJustification(TitledBorder.CENTER);
		panel.setBorder(border);
	}
	
	void redrawCharts()
	{
		// Rebuilds the model's plots with the error measure currently selected in the mean view
		// options.
		model.updatePlots(getMeanDisplayOptionsPanel().getVarianceType());
	}
	
	/**
	 * Created on first use and then reused, so the control panel and openModel work with the same
	 * instance.
	 */
	private MeanDisplayOptionsPanel getMeanDisplayOptionsPanel()
	{
		if (meanDisplayOptionsPanel == null)
			meanDisplayOptionsPanel = new MeanDisplayOptionsPanel();
		return meanDisplayOptionsPanel;
	}
	
	private DecayCorrectionPanel getDecayCorrectionPanel()
	{
		if (decayCorrectionPanel == null)
			decayCorrectionPanel = new DecayCorrectionPanel();
		return decayCorrectionPanel;
	}
	
	private JPanel getInputPanel()
	{
		JPanel inputPanel = getControlSubPanel("Input");

		inputPanel.setLayout(new TableLayout(new double[][] {
				{FILL, 10, PREFERRED, 5, PREFERRED, 10, FILL},		// cols
				{10, PREFERRED, 10} // rows
		}));
		
		JButton openButton = new JButton("Open...");
		// Opens a chooser filtered to CSV files; cancelling or closing it loads nothing and keeps
		// the current model.
		openButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser fileChooser = new JFileChooser();
				if (currentDirectory != null)
					fileChooser.setCurrentDirectory(currentDirectory);
				fileChooser.setFileFilter(new FileNameExtensionFilter("CSV file", "csv"));
				int result = fileChooser.showOpenDialog(ObservationsPanel.this);
				if (result == JFileChooser.APPROVE_OPTION)
				{
					openModel(fileChooser.getSelectedFile());
				}
			}
		});
		
		inputPanel.add(openButton, "2,1");
		
		return inputPanel;
	}
	
	void openModel(File inputFile)
	{
		if (protocol == null)
			return;
		
		// A null file resets to the empty model and clears the protocol's observations;
		// setProtocol relies on this to reset the panel.
		if (inputFile == null)
		{
			model = ObservationsModel.EMPTY_MODEL;
			protocol.setObservations(null);
		}
		else
		{
			try
			{
				// currentDirectory and the protocol are updated only after the constructor has
				// read the file without error.
				model = new ObservationsModel(inputFile);
				currentDirectory = inputFile.getParentFile();
				protocol.setObservations(model.getObservations());
			}
			catch (Exception ex)
			{
				// Any failure is reported to the user and the panel falls back to the empty model,
				// as if no file had been chosen.
				handleException(ex);
				model = ObservationsModel.EMPTY_MODEL;
				protocol.setObservations(null);
			}
		}
		
		// Identity with the sentinel is the loaded flag that the enable decisions below depend on.
		boolean enabled = (model != ObservationsModel.EMPTY_MODEL);

		// enable/disable controls
		getMeanDisplayOptionsPanel().setEnabled(enabled);
		
		// A fresh combined plot puts the raw and scaled mean subplots on one shared Frame axis;
		// unlike the placeholder from getChartsPanel, this chart shows a legend.
		CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(new NumberAxis("Frame"));
		combinedPlot.add(model.rawMeanPlot);
		combinedPlot.add(model.scaledMeanPlot);
		combinedChartPanel.setChart(new JFreeChart(null, null, combinedPlot, true));

		// Both option panels set their enabled state from the new model, then the plots are drawn
		// with the selected error type.
		getMeanDisplayOptionsPanel().setModel();
		getDecayCorrectionPanel().setModel();
		redrawCharts();
	}
	
	private void handleException(Exception ex)
	{
		ex.printStackTrace();
		// The user sees the exception message under a fixed heading, while the stack trace goes to
		// standard error.
		String message = "There was a problem: \n" + ex.getMessage();
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}


	private JPanel getChartsPanel()
	{
		JPanel chartsPanel = new JPanel();
		chartsPanel.setLayout(new BoxLayout(chartsPanel, BoxLayout.Y_AXIS));
		chartsPanel.setBorder(BorderFactory.createEtchedBorder());

		// Placeholder chart with an empty combined plot and no legend, shown until openModel
		// replaces it.
		CombinedDomainXYPlot combinedPlot = new CombinedDomainXYPlot(new NumberAxis("Frame"));
		combinedChartPanel = new ChartPanel(new JFreeChart(null, null, combinedPlot, false));
		chartsPanel.add(combinedChartPanel);
		
		return chartsPanel;
	}
	
	/**
	 * Lets the user pick SEM or sample standard deviation for the mean plot; its controls stay
	 * disabled until a model is loaded.
	 */
	private class MeanDisplayOptionsPanel extends ControlSubPanel
	{
		private static final long serialVersionUID = 1L;

		private JLabel errorLabel;
		private JRadioButton errorSemRadio;
		private JRadioButton errorStddevRadio;
		
		public MeanDisplayOptionsPanel()
		{
			super("Mean View");

			setLayout(new TableLayout(new double[][] {
					{FILL, 10, PREFERRED, 10, PREFERRED, 10, FILL},		// cols
					{10, PREFERRED, 5, PREFERRED, 10} // rows
			}));
			
			errorSemRadio = new JRadioButton("SEM");
			errorStddevRadio = new JRadioButton("Sample STDEV");
			errorSemRadio.setBackground(COLOUR_CONTROL_BG);
			errorStddevRadio.setBackground(COLOUR_CONTROL_BG);
			// The group keeps the two radios mutually exclusive, so getVarianceType needs to test
			// only one of them.
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(errorSemRadio);
			buttonGroup.add(errorStddevRadio);
			
			errorSemRadio.setSelected(true);
			
			// Picking either radio redraws straight away; only the plots change, not the model's
			// observations.
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					redrawCharts();
				}
			};
			
			errorSemRadio.addActionListener(actionListener);
			errorStddevRadio.addActionListener(actionListener);
			
			errorLabel = new JLabel("Display error as:");
			add(errorLabel, "2,1,4,1");
			add(errorSemRadio, "2,3");
			add(errorStddevRadio, "4,3");
			
			// initial state is disabled
			errorLabel.setEnabled(false);
			errorSemRadio.setEnabled(false);
			errorStddevRadio.setEnabled(false);
		}
		
		public ObservationsModel.VARIANCE_TYPE getVarianceType()
		{
			// STDDEV when the standard deviation radio is selected, otherwise SEM, which is also
			// the initial selection.
			return errorStddevRadio.isSelected() ?
					ObservationsModel.VARIANCE_TYPE.STDDEV : ObservationsModel.VARIANCE_TYPE.SEM;
		}

		public void setModel()
		{
			// Enables the label and both radios only for a loaded model; the chosen radio carries
			// over from one load to the next.
			if (model == ObservationsModel.EMPTY_MODEL)
			{
				errorLabel.setEnabled(false);
				errorSemRadio.setEnabled(false);
				errorStddevRadio.setEnabled(false);
			}
			else
			{
				errorLabel.setEnabled(true);
				errorSemRadio.setEnabled(true);
				errorStddevRadio.setEnabled(true);
			}
		}
	}
	
	/*
	 * do lin/exp & fixed/none decay correction
	 */
	private class DecayCorrectionPanel extends ControlSubPanel
	{
		private static final long serialVersionUID = 1L;
		
		private JCheckBox useCorrectionCheckbox;
		
		private JLabel typeLabel;
		private JRadioButton typeLinearRadio;
		
		private JLabel methodLabel;
		private JRadioButton methodFixedRadio;
		
		private SpinnerNumberModel fixedValueModel;
		private JSpinner fixedValueSpinner;
		private JLabel fixedValueLabel;

		public DecayCorrectionPanel()
		{
			super("Decay Correction");
			
			setLayout(new TableLayout(new double[][] {
					{FILL, 10, PREFERRED, 10, PREFERRED, 10, FILL},		// cols
					{10, PREFERRED, 10, PREFERRED, 5, PREFERRED, 10, PREFERRED, 5, PREFERRED, 10, PREFERRED, 10, PREFERRED, 5, PREFERRED, 10} // rows
			}));
			
			useCorrectionCheckbox = new JCheckBox("Use decay correction");
			useCorrectionCheckbox.setBackground(COLOUR_CONTROL_BG);

			typeLabel = new JLabel("Type:");
			typeLinearRadio = new JRadioButton("Linear");
			typeLinearRadio.setBackground(COLOUR_CONTROL_BG);
			ButtonGroup buttonGroup = new ButtonGroup();
			buttonGroup.add(typeLinearRadio);
			typeLinearRadio.setSelected(true);
			
			methodLabel = new JLabel("Method:");
			methodFixedRadio = new JRadioButton("Fixed");
			methodFixedRadio.setBackground(COLOUR_CONTROL_BG);
			buttonGroup = new ButtonGroup();
			buttonGroup.add(methodFixedRadio);
			methodFixedRadio.setSelected(true);

			// Fixed decay rate per second: default 5, range 0 to 500000.1, step 1.
			fixedValueModel = new SpinnerNumberModel(5d, 0, 500000.1d, 1d);
			fixedValueSpinner = new JSpinner(fixedValueModel);

			fixedValueLabel = new JLabel("Fixed value (per s):");
			fixedValueLabel.setLabelFor(fixedValueSpinner);

			// A click first reapplies the enable rules, which also sends observations to the
			// protocol, then recalculates; the send at the end of recalculateCorrection comes
			// last, so the protocol ends up with observations that match the new correction.
			ActionListener actionListener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setEnabled(isEnabled());
					recalculateCorrection();
				}
			};
			useCorrectionCheckbox.addActionListener(actionListener);
			typeLinearRadio.addActionListener(actionListener);
			methodFixedRadio.addActionListener(actionListener);

			ChangeListener changeListener = new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					recalculateCorrection();
				}
			};
			// Spinner edits only recalculate, since the enabled state does not depend on the
			// value.
			fixedValueSpinner.addChangeListener(changeListener);

			
			add(useCorrectionCheckbox, "2,1,4,1");
			add(typeLabel, "2,3,4,3");
			add(typeLinearRadio, "2,5");
			add(methodLabel, "2,7,4,7");
			add(methodFixedRadio, "2,9");
			add(fixedValueLabel, "2,11");
			add(fixedValueSpinner, "4,11");

			// Called only after every child exists, because the override below touches all of
			// them.
			setEnabled(false); // initially disabled
		}
		
		protected void recalculateCorrection()
		{
			// Unticked, the model's correction is cleared; ticked with the fixed method, the model
			// gets the chosen type and the spinner's rate, for example LINEAR at 5.0 per second.
			if (!useCorrectionCheckbox.isSelected())
			{
				model.resetCorrection();
			}
			else
			{
				if (methodFixedRadio.isSelected())
				{
					model.setCorrection(getCorrectionType(), fixedValueModel.getNumber().doubleValue());
				}
			}
			// Corrected observations are sent only when the panel is enabled and the box is
			// ticked; otherwise the raw ones are sent.
			boolean useCorrection = isEnabled() && useCorrectionCheckbox.isSelected();
			if (protocol != null && model != null)
				protocol.setObservations(useCorrection ? model.getCorrectedObservations() : model.getObservations());
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			
			useCorrectionCheckbox.setEnabled(enabled);
			
			// The type and method controls follow the checkbox, but they are off whenever the
			// whole panel is off, ticked or not.
			boolean useCorrection = enabled && useCorrectionCheckbox.isSelected();
			typeLabel.setEnabled(useCorrection);
			typeLinearRadio.setEnabled(useCorrection);
			methodLabel.setEnabled(useCorrection);
			methodFixedRadio.setEnabled(useCorrection);
			// The empty model sends nothing, so a protocol without a file keeps no observations.
			if (protocol != null && model != ObservationsModel.EMPTY_MODEL)
				protocol.setObservations(useCorrection ? model.getCorrectedObservations() : model.getObservations());

			// The spinner needs both correction turned on and the fixed method selected.
			boolean useFixedCorrection = useCorrection && methodFixedRadio.isSelected();
			fixedValueLabel.setEnabled(useFixedCorrection);
			fixedValueSpinner.setEnabled(useFixedCorrection);
		}
		
		public ObservationsModel.DECAY_CORRECTION_TYPE getCorrectionType()
		{
			// LINEAR when the linear radio is selected, otherwise EXPONENTIAL.
			return typeLinearRadio.isSelected() ? ObservationsModel.DECAY_CORRECTION_TYPE.LINEAR : ObservationsModel.DECAY_CORRECTION_TYPE.EXPONENTIAL;
		}
		
		public void setModel()
		{
			// With no model the panel is disabled, and setEnabled then skips the protocol because
			// the model is the empty one.
			if (model == ObservationsModel.EMPTY_MODEL)
			{
				setEnabled(false);
			}
			else
			{
				// Every newly loaded model starts with correction off. setSelected does not fire
				// the action listener, so no correction is calculated until the user ticks the
				// checkbox; setEnabled then follows the unticked box and sends the raw observations.
				useCorrectionCheckbox.setSelected(false);
				setEnabled(true);
			}
		}
	}
	
	/**
	 * Base for the option panels: it applies the shared titled border and greys the title when
	 * disabled. Disabling the panel does not disable its children, so each subclass does that
	 * itself.
	 */
	private abstract class ControlSubPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		public ControlSubPanel(String title)
		{
			initControlSubPanel(this, title);
		}

		@Override
		public void setEnabled(boolean enabled)
		{
			super.setEnabled(enabled);
			((TitledBorder) getBorder()).setTitleColor(enabled ? Color.BLACK : Color.GRAY);
		}
	}

	/**
	 * A chart crosshair at a frame number, with a fixed text label; toString gives "120 : Stim"
	 * for frame 120 labelled Stim.
	 */
	public static class FrameMarker extends Crosshair
	{
		private static final long serialVersionUID = 1L;
		private final String label;
		private final int value;
		
		public FrameMarker(String label, final int value)
		{
			super(value);
			this.label = label;
			this.value = value;
			
			// The generator ignores the crosshair's position and returns the label given to the
			// constructor.
			setLabelGenerator(new CrosshairLabelGenerator()
			{
				public String generateLabel(Crosshair crosshair)
				{
					return label;
				}
			});
			setLabelVisible(true);
		}
		
		public String toString()
		{
			return new StringBuilder()
				.append(value)
				.append(" : ")
				.append(label)
				.toString();
		}
	}

	/**
	 * Stores the protocol and resets to the empty model, so each new protocol starts with no
	 * observations and with cleared charts and option panels.
	 */
	public void setProtocol(Protocol protocol)
	{
		this.protocol = protocol;
		openModel(null);
	}
}
