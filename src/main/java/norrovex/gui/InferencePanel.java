/*
 * Builds a Swing panel that runs an inference over the current protocol's observations, lists the
 * candidate protocols it finds, and charts the selected candidate's simulated data against the
 * observations. The Run/Stop button starts a RunInferenceWorker on a background thread. Its
 * listener callbacks publish IterationData, and process() then updates the progress bar and
 * appends candidates to inferenceResults, the list shared with the results table model. Selecting
 * a row simulates that candidate and sends the result through setInferredProtocol to the chart,
 * the events panel and the save button. Setting or updating the protocol stops any run and enables
 * Run only when the protocol has observations.
 */
package norrovex.gui;

import norrovex.inference.InferenceOverallModel;
import norrovex.model.ChartDataModel;
import norrovex.model.InferenceListener;
import norrovex.model.MultipleSimulator;
import norrovex.model.Protocol;
import norrovex.model.ProtocolListener;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class InferencePanel extends JPanel implements ProtocolListener {
	/**
	 * One progress report from the inference. The protocol is null for plain iteration updates and
	 * set for candidates, and only the reports with a protocol become table rows.
	 */
	public static class IterationData {
		public final int iteration;
		public final Protocol protocol;
		public final double marginal;
		public IterationData(int iteration, double marginal) {
			super();
			this.iteration = iteration;
			this.protocol = null;
			this.marginal = marginal;
		}
		public IterationData(int iteration, Protocol protocol, double marginal) {
			super();
			this.iteration = iteration;
			this.protocol = protocol;
			this.marginal = marginal;
		}
	}
	
	/**
	 * Runs runOverall off the event-dispatch thread and acts as its listener. Both callbacks only
	 * publish, so every Swing update happens in process() and done(), which run on the
	 * event-dispatch thread.
	 */
	class RunInferenceWorker extends SwingWorker<Protocol, IterationData> implements InferenceListener {
		protected Protocol doInBackground() throws Exception {
			// Try to run the inference. 
			InferenceOverallModel inferenceModel = new InferenceOverallModel();
			inferenceModel.addInferenceListener(this);
			try {
				// The result is only returned: inferredProtocol is the selected row's protocol and
				// is set on the event-dispatch thread alone. The listener is removed in finally so
				// a failed or cancelled run leaves no listener attached to the model.
				return inferenceModel.runOverall(getProtocol(), 
						chartDataModel.getObservations(), 100, ITERATION_COUNT); 
			} finally {
				inferenceModel.removeInferenceListener(this);
			}
		}
		@Override
		protected void done() {
			// done() also runs after cancel(), so runStop() followed by done() calls runComplete()
			// twice; runComplete() only resets fields and controls, so the second call has no
			// further effect. A run that failed is reported; a cancelled one is not.
			runComplete();
			try {
				get();
			} catch (CancellationException e) {
			} catch (InterruptedException | ExecutionException e) {
				handleException(e);
			}
		}
		@Override
		public void candidateFound(int iteration, Protocol candidateProtocol,
				double marginal) {
			publish(new IterationData(iteration, candidateProtocol, marginal));
		}
		@Override
		protected void process(List<IterationData> chunks) {
			// Publish may merge several reports into one batch, so only the last one drives the
			// progress text and distance. For example, a batch for iterations 120, 121 and 122
			// shows "122 of 50000".
			IterationData latest = chunks.get(chunks.size() - 1);
			progressBar.setValue(latest.iteration);
			progressBar.setString(latest.iteration + " of " + InferencePanel.ITERATION_COUNT);
			distanceText.setText(distanceFormat.format(latest.marginal));
			
			boolean dataChanged = false;
			// Every candidate in the batch is appended in order, not just the latest, so none is
			// lost when reports are merged.
			for (int i = 0; i < chunks.size(); i++) {
				IterationData current = chunks.get(i);
				if (current.protocol != null) {
					inferenceResults.add(current);
					dataChanged = true;
				}
			}
			if (dataChanged) {
				// The table model listener registered in getResultsTable reacts to this by calling
				// changeSelectedResult.
				getResultsTableModel().fireTableDataChanged();
			}
		}
		@Override
		public void setCurrentIteration(int iteration, double marginal) {
			publish(new IterationData(iteration, marginal));
		}
	}

	/**
	 * Formats to two decimal places, so 3.14159 shows as "3.14". Both process() and redrawCharts
	 * use it.
	 */
	final NumberFormat distanceFormat = new DecimalFormat("0.00");

	private static final long serialVersionUID = 1L;
	
	// Table layout sizes.
	private static final double F = TableLayout.FILL; 
	private static final double P = TableLayout.PREFERRED; 
	
	// Constants (GUI).

	private static final Font CONTROL_TITLE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 18);
	
	/**
	 * The iteration limit passed to runOverall, and the progress bar's maximum.
	 */
	private static final int ITERATION_COUNT = 50000;
	
	// Properties.
	private ChartPanel comparisonChartPanel;
	/**
	 * Holds the protocol's observations and the selected candidate's simulated data. The worker
	 * reads the observations from its background thread.
	 */
	ChartDataModel chartDataModel = new ChartDataModel();
	JLabel repeatCountLabel;
	JSpinner repeatCountSpinner;
	SpinnerNumberModel repeatCountModel;
	JButton runStopButton;
	JButton saveInferredProtocolButton;
	JLabel distanceText;
	JLabel iterationText;
	/**
	 * The candidate selected in the table, or null. The save button is enabled only while this is
	 * non-null, and saveInferredProtocol depends on that.
	 */
	Protocol inferredProtocol;
	JProgressBar progressBar;
	/**
	 * Non-null while a run is in progress. The Run/Stop button uses it to choose between starting
	 * and stopping.
	 */
	RunInferenceWorker runningInference;
	private Protocol protocol = new Protocol();
	ProtocolEventsPanel inferredProtocolPanel;
	/**
	 * The table model holds this same list instance. It is changed only from process(), runStart
	 * and the event-dispatch thread, and each change is followed by a table event.
	 */
	final List<IterationData> inferenceResults = new ArrayList<>();
	private InferenceResultsTableModel resultsTableModel;
	private JTable resultsTable;

	/**
	 * This is the default constructor.
	 */
	public InferencePanel() {
		super();
		setLayout(new BorderLayout());
		setName("Inference");
		// The main panel must be built before the control panel, and both before any call to
		// setInferredProtocol: that method uses inferredProtocolPanel from the first and
		// iterationText and saveInferredProtocolButton from the second.
		add(getMainPanel(), BorderLayout.CENTER);
		add(getControlPanel(), BorderLayout.WEST);
	}

	private JPanel getMainPanel() {
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(getChartPanel());
		mainPanel.add(getInferredProtocolPanel());
		return mainPanel;
	}

	private JPanel getChartPanel() {
		JPanel chartPanel = new JPanel();
		chartPanel.setLayout(new BoxLayout(chartPanel, BoxLayout.Y_AXIS));

		// Starts with no dataset; redrawCharts replaces the chart each time the data changes.
		comparisonChartPanel = new ChartPanel(ChartFactory.createXYLineChart(null, "Time", "Normalised fluorescence", null, PlotOrientation.VERTICAL, true, false, false));
		chartPanel.setBorder(BorderFactory.createEtchedBorder());
		chartPanel.add(comparisonChartPanel);
		return chartPanel;
	}

	private ProtocolEventsPanel getInferredProtocolPanel() {
		if (inferredProtocolPanel == null) {
			inferredProtocolPanel = new ProtocolEventsPanel(false);
		}
		return inferredProtocolPanel;
	}

	private JPanel getControlPanel() {
		JPanel controlPanel = new JPanel();
		controlPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		// Columns are a 10-pixel margin, the preferred width and a 10-pixel margin. Rows alternate
		// 10-pixel gaps with the four sub-panels, and the last row fills the remaining height.
		controlPanel.setLayout(new TableLayout(new double[][]{{10, P, 10}, 
				{10, P, 10, P, 10, P, 10, P, 10, F}}));
		controlPanel.add(getActionPanel(), "1,1");
		controlPanel.add(getDistancePanel(), "1,3");
		controlPanel.add(getResultsTablePanel(), "1,5");
		controlPanel.add(getInferredProtocolOutputPanel(), "1,7");
		return controlPanel;
	}

	private JPanel getInferredProtocolOutputPanel() {
		JPanel outputPanel = getControlSubPanel("Save inferred protocol");
		outputPanel.setLayout(new TableLayout(new double[][]{{F, 10, P, 10, F}, 
				{10, P, 10}}));
		
		saveInferredProtocolButton = new JButton("Save...");
		saveInferredProtocolButton.setEnabled(false);
		saveInferredProtocolButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				try {
					saveInferredProtocol();
				} catch (IOException e) {
					handleException(e);
				}
			}
		});
		outputPanel.add(saveInferredProtocolButton, "2,1");
		return outputPanel;
	}

	private JPanel getResultsTablePanel() {
		JPanel resultsTablePanel = getControlSubPanel("Results");
		resultsTablePanel.setLayout(new TableLayout(new double[][]{{10, P, 10},
				{10, P, 10}}));
		resultsTablePanel.add(getResultsTable(), "1,1");
		return resultsTablePanel;
	}

	private JScrollPane getResultsTable() {
		resultsTable = new JTable(getResultsTableModel());
		resultsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// With sorting on, view rows can differ from model rows, which is why changeSelectedResult
		// converts the index before reading inferenceResults.
		resultsTable.setAutoCreateRowSorter(true);
		getResultsTableModel().setTableProperties(resultsTable);
		getResultsTableModel().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event)
			{
				changeSelectedResult();
			}
		});
		resultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				// Acting only when the adjustment ends avoids running a simulation for every row
				// passed over during a drag.
				if (!event.getValueIsAdjusting()) { // We bind to the end of the drag.
					changeSelectedResult();
				}
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(resultsTable);
		resultsTable.setFillsViewportHeight(true);
		return scrollPane;
	}

	protected void changeSelectedResult() {
		// Needs exactly one selected row that still exists in the list. Anything else, such as an
		// empty table after runStart, clears the display through the else branch.
		if (resultsTable.getSelectedRowCount() == 1 && resultsTable.getSelectedRow() < inferenceResults.size()) {
			int repeatCount = repeatCountModel.getNumber().intValue();
			int resultIndex = resultsTable.convertRowIndexToModel(resultsTable.getSelectedRow());
			final IterationData selectedIteration = inferenceResults.get(resultIndex);
			// The candidate is simulated with the spinner's repeat count, and the simulated
			// observations go to the chart beside the real ones.
			MultipleSimulator simulator = new MultipleSimulator(selectedIteration.protocol, repeatCount);
			simulator.run();  // FIXME: this needs to not be on the event-dispatch thread.
			setInferredProtocol(selectedIteration.protocol, selectedIteration.iteration + "", simulator.getObservations());
		} else {
			setInferredProtocol(null, "", null);
		}
	}

	/**
	 * The single point where a selection change spreads to the chart, the events panel, the
	 * iteration label and the save button. Passing null clears all of them.
	 */
	private void setInferredProtocol(Protocol protocol, String iteration, float[][][] simulatedObservations) {
		this.chartDataModel.setSimulatedData(simulatedObservations);
		this.inferredProtocol = protocol;
		this.inferredProtocolPanel.setProtocol(protocol);
		this.iterationText.setText(iteration);
		this.saveInferredProtocolButton.setEnabled(protocol != null);
		this.redrawCharts();
	}

	InferenceResultsTableModel getResultsTableModel() {
		if (resultsTableModel == null) {
			resultsTableModel = new InferenceResultsTableModel(getInferenceResults());
		}
		return resultsTableModel;
	}

	private List<IterationData> getInferenceResults() {
		return this.inferenceResults;
	}

	private JComponent getActionPanel() {
		JPanel actionPanel = getControlSubPanel("Run Inference");
		actionPanel.setLayout(new TableLayout(new double[][] {{F, 10, P, 5, P, 30, P, 10, F}, 
				{10, P, 10}}));
		
		// The repeat count starts at 10, with a range of 1 to 100000 and a step of 1.
		repeatCountModel = new SpinnerNumberModel(10, 1, 100000, 1);
		repeatCountSpinner = new JSpinner(repeatCountModel);
		
		repeatCountLabel = new JLabel("Repeat Count");
		repeatCountLabel.setLabelFor(repeatCountSpinner);
		actionPanel.add(repeatCountLabel, "2,1");
		actionPanel.add(repeatCountSpinner, "4,1");
		
		progressBar = new JProgressBar(0, ITERATION_COUNT);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		// The progress bar sits in the same cells as the label and spinner. runStart and
		// runComplete switch their visibility so only one of them shows.
		actionPanel.add(progressBar, "2,1,4,1");
		
		runStopButton = new JButton("Run");
		// Stays disabled until protocolUpdated finds a protocol with observations.
		runStopButton.setEnabled(false);
		runStopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (runningInference == null) {
					runStart();
				} else {
					runStop();
				}
			}
		});
		
		actionPanel.add(runStopButton, "6,1");
		return actionPanel;
	}

	void runStart() {
		this.runStopButton.setText("Stop");
		this.repeatCountLabel.setVisible(false);
		this.repeatCountSpinner.setVisible(false);
		this.progressBar.setValue(0);
		this.progressBar.setVisible(true);
		// The selection display is cleared before the results list is emptied, so no row points at
		// a removed entry.
		this.setInferredProtocol(null, "", null);
		inferenceResults.clear();
		getResultsTableModel().fireTableDataChanged();
		// A new worker is created for each run because a SwingWorker can be executed only once.
		runningInference = new RunInferenceWorker();
		runningInference.execute();
	}

	void runStop() {
		if (runningInference != null) {
			// cancel(true) interrupts the background thread. The worker's done() later calls
			// runComplete again, which only resets the same fields and controls.
			runningInference.cancel(true);
		}
		System.out.println("Stopped");
		runComplete();
	}

	void runComplete() {
		// Clearing the worker reference makes the next button press start a new run.
		this.runningInference = null;
		this.runStopButton.setText("Run");
		this.repeatCountLabel.setVisible(true);
		this.repeatCountSpinner.setVisible(true);
		this.progressBar.setVisible(false);
	}

	private JPanel getDistancePanel() {
		JPanel distancePanel = getControlSubPanel("Distance");
		distancePanel.setLayout(new TableLayout(new double[][] {{F, 10, P, 5, P, 10, F}, 
				{10, P, 10, P, 10}}));
		iterationText = new JLabel("0");
		JLabel iterationLabel = new JLabel("Iteration number");
		distancePanel.add(iterationLabel, "2,1");
		distancePanel.add(iterationText, "4,1");
		distanceText = new JLabel("Unknown");
		JLabel distanceLabel = new JLabel("Distance from observations");
		distancePanel.add(distanceLabel, "2,3");
		distancePanel.add(distanceText, "4,3");
		return distancePanel;
	}

	private JPanel getControlSubPanel(String title) {
		JPanel panel = new JPanel();
		panel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		TitledBorder border = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title);
		border.setTitleFont(CONTROL_TITLE_FONT);
		border.setTitleJustification(TitledBorder.CENTER);
		panel.setBorder(border);
		return panel;
	}

	void saveInferredProtocol() throws IOException {
		// Ask where to save to.
		JFileChooser fileChooser = new JFileChooser();
		// The dialog proposes the protocol's own file if it has one. Otherwise it proposes the
		// experiment name with ".protocol", for example "Exp1.protocol".
		if (inferredProtocol.file != null) {
			fileChooser.setSelectedFile(inferredProtocol.file);
		} else {
			fileChooser.setSelectedFile(new File(inferredProtocol.getExperimentName() + ".protocol"));
		}
		int returnVal = fileChooser.showSaveDialog(this);
		// If the dialog is cancelled or closed, nothing is saved.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			inferredProtocol.save(file);
		}
	}

	/**
	 * Prints the stack trace and shows the exception message in a modal error dialog. It is used
	 * for failed runs and failed saves.
	 */
	void handleException(Exception ex) {
		ex.printStackTrace(); // FIXME: Log
		String message = "There was a problem: \n" + ex.getMessage();
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	void redrawCharts() {
		comparisonChartPanel.setChart(createChart());
		// After a redraw, the distance label shows the chart model's distance in place of the last
		// per-iteration value.
		distanceText.setText(distanceFormat.format(chartDataModel.distance));
	}

	Protocol getProtocol() {
		return this.protocol;
	}

	public void setProtocol(Protocol protocol) {
		// Detaches from the old protocol so its updates no longer stop runs or redraw this panel.
		if (this.protocol != null) {
			this.protocol.removeProtocolListener(this);
		}
		this.protocol = protocol;
		if (this.protocol != null) {
			this.protocol.addProtocolListener(this);
		}
		// Only the events panel is cleared here. protocolUpdated then stops any run, loads the new
		// observations and redraws.
		this.inferredProtocolPanel.setProtocol(null);
		protocolUpdated();
	}

	private JFreeChart createChart()
	{
		XYIntervalSeriesCollection chartData = chartDataModel.getComparisonChartData();
		
		JFreeChart chart = ChartFactory.createXYLineChart(null, "Time", "Fluorescence", chartData, PlotOrientation.VERTICAL, true, false, false);
		// Draws lines without shapes, and fills each series' interval band with the series colour:
		// series 0 in red, series 1 in green.
		DeviationRenderer renderer = new DeviationRenderer(true, false);
		renderer.setSeriesFillPaint(0, Color.RED);
		renderer.setSeriesFillPaint(1, Color.GREEN);
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesPaint(1, Color.GREEN);
		chart.getXYPlot().setRenderer(renderer);
		return chart;
	}

	/**
	 * The protocol has been updated which means that we need to make some changes.
	 */
	@Override
	public void protocolUpdated() {
		// Any run is stopped first because its results belong to the previous protocol. runStop
		// also works when no run is in progress, and it still resets the controls through
		// runComplete.
		this.runStop();
		this.runStopButton.setEnabled(this.protocol != null && this.protocol.getObservations() != null);
		// With a null protocol, null observations are passed on and Run stays disabled.
		this.chartDataModel.setObservations(protocol != null ? protocol.getObservations() : null);
		this.redrawCharts();
	}

}
