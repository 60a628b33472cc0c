/*
 * Builds a Swing panel with two stacked charts in the centre and a control column on the left
 * holding the Run controls, one checkbox per model observable and a distance readout. All
 * displayed data lives in one ChartDataModel; checkbox toggles, Run, setProtocol and protocol
 * updates each change that model and then call redrawCharts, which builds new charts from it. The
 * constructor must build both sub-panels before its first redraw, because redrawing reads the
 * chart panels, the checkboxes and the distance label that those builders create. setProtocol
 * moves this panel's listener registration from the old protocol to the new one.
 */
package norrovex.gui;

import norrovex.model.ChartDataModel;
import norrovex.model.MultipleSimulator;
import norrovex.model.Protocol;
import norrovex.model.ProtocolListener;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.data.xy.XYIntervalSeriesCollection;

/*
 * A panel for visual simulation of the chart.
 */
public class SimulatorPanel extends JPanel implements ProtocolListener {
	private static final long serialVersionUID=1;
	/**
	 * Shows the distance with exactly two decimals, so 3.14159 is displayed as "3.14".
	 */
	private final NumberFormat distanceFormat=new DecimalFormat("0.00");
	/**
	 * Shorthands used in the TableLayout size arrays: F gives a row or column the leftover space,
	 * and P sizes it to its content.
	 */
	private static final double F=TableLayout.FILL, P=TableLayout.PREFERRED;
	private static final Font CONTROL_TITLE_FONT=new Font("SansSerif",Font.BOLD,18);

	private ChartPanel simulationChartPanel, comparisonChartPanel;
	private ChartDataModel chartDataModel=new ChartDataModel();
	private SpinnerNumberModel repeatCountModel;
	/**
	 * Index i matches index i of MultipleSimulator.getObservableNames(), and getObservablesVisible
	 * keeps that order.
	 */
	private JCheckBox[] observableChecks;
	private JButton runButton;
	private JLabel distanceText;
	/**
	 * Starts as a fresh Protocol, and runButton starts enabled, so Run works before setProtocol is
	 * ever called.
	 */
	private Protocol protocol=new Protocol();

	/**
	 * Returns a new empty SimulatorPanel.
	 */
	public SimulatorPanel() {
		setLayout(new BorderLayout());
		setName("Simulation");
		add(getChartsPanel(),BorderLayout.CENTER);
		add(getControlPanel(),BorderLayout.WEST);
		// Must come after both add calls, since redrawCharts dereferences the chart panels,
		// distanceText and observableChecks that those builders assign.
		actionChartItemsChanged();
	}
	
	/*
	 * Returns the control panel.
	 */
	private JPanel getControlPanel() {
		JPanel controlPanel=new JPanel();
		controlPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		// The 10-pixel columns are margins; the rows alternate content and 10-pixel gaps, and the
		// final F row takes the spare height so the three sub-panels stay packed at the top. The
		// cell strings are "column,row", so the sub-panels sit in rows 1, 3 and 5.
		controlPanel.setLayout(new TableLayout(new double[][]{{10,F,10},{10,P,10,P,10,P,10,P,10,F}}));
		controlPanel.add(getActionPanel(),"1,1");
		controlPanel.add(getObservablePanel(),"1,3");
		controlPanel.add(getDistancePanel(),"1,5");
		return controlPanel;
	}
	
	/*
	 * Returns the distance panel.
	 */
	private JPanel getDistancePanel() {
		JPanel distancePanel=getControlSubPanel("Distance");
		// The outer F columns centre the label and value, which go in columns 2 and 4 with a
		// 5-pixel gap between them.
		distancePanel.setLayout(new TableLayout(
				new double[][]{{F,10,P,5,P,10,F},{10,P,10}}
			));
		// This text is replaced by the constructor's first redraw.
		distanceText=new JLabel("Unknown");
		JLabel distanceLabel=new JLabel("Distance from observations");
		distancePanel.add(distanceLabel,"2,1");
		distancePanel.add(distanceText,"4,1");
		return distancePanel;
	}
	
	/*
	 * Returns a new panel showing checkboxes with the various model observables.
	 */
	private Component getObservablePanel() {
		JPanel observablePanel=getControlSubPanel("Chart items");
		// The row spec has 12 content rows at even indices 0 to 22, with 5-pixel gaps between
		// them; checkbox i goes to row i*2, so the eleventh observable (i=10) lands in row 20.
		observablePanel.setLayout(new TableLayout(new double[][]{{F,P,F},
				{P,5,P,5,P,5,P,5,P,5,P,5,P,5,P,5,P,5,P,5,P,5,P}}));
		String[] observableNames=MultipleSimulator.getObservableNames();
		observableChecks=new JCheckBox[observableNames.length];
		// One listener is shared by every checkbox; any toggle re-reads all of them, not just the
		// one that changed.
		ActionListener listener=new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				actionChartItemsChanged();
			}
		};
		for (int i=0;i<observableNames.length;i++) {
			// Every checkbox starts selected, so all observables are visible at first.
			observableChecks[i]=new JCheckBox(observableNames[i],true);
			observableChecks[i].setBackground(NorroVex.COLOUR_CONTROL_BG);
			observableChecks[i].addActionListener(listener);
			observablePanel.add(observableChecks[i],"1,"+(i*2));
		}
		return observablePanel;
	}
	
	/*
	 * Returns a new sub-panel for the control panel with an etched border and
	 * the given title.
	 */
	private JPanel getControlSubPanel(String title) {
		JPanel panel=new JPanel();
		panel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		TitledBorder border=BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),title);
		border.setTitleFont(CONTROL_TITLE_FONT);
		border.setTitleJustification(TitledBorder.CENTER);
		panel.setBorder(border);
		return panel;
	}

	/*
	 * Executed when any of the chart items have changed to set up the new chart data.
	 */
	protected void actionChartItemsChanged() {
		chartDataModel.setModelViewObservablesVisible(getObservablesVisible());
		redrawCharts();
	}

	/*
	 * Updates the two charts to replace the data in them.
	 */
	private void redrawCharts() {
		// Each redraw replaces both charts with new ones, so renderer colours and datasets are
		// rebuilt every time rather than updated in place.
		simulationChartPanel.setChart(createModelViewChart());
		comparisonChartPanel.setChart(createComparisonChart());
		distanceText.setText(distanceFormat.format(chartDataModel.distance));
	}

	/*
	 * Returns a new panel containing controls for the repeat count and
	 * run action.
	 */
	private JComponent getActionPanel() {
		JPanel actionPanel=getControlSubPanel("Run Simulation");
		actionPanel.setLayout(new TableLayout(
				new double[][]{{F,10,P,5,P,30,P,10,F},{10,P,10,P,10,P,10}}
			));
		// Repeat count defaults to 10, is limited to 1..100000, and steps by 1.
		repeatCountModel=new SpinnerNumberModel(10,1,100000,1);
		JSpinner repeatCountSpinner=new JSpinner(repeatCountModel);
		JLabel repeatCountLabel=new JLabel("Repeat Count");
		repeatCountLabel.setLabelFor(repeatCountSpinner);
		// Spinner and button share row 5, the third content row; rows 1 and 3 are empty preferred
		// rows.
		actionPanel.add(repeatCountLabel,"2,5");
		actionPanel.add(repeatCountSpinner,"4,5");
		
		runButton=new JButton("Run");
		runButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				actionRun();
			}
		});
		actionPanel.add(runButton,"6,5");
		return actionPanel;
	}

	/*
	 * Returns a new panel containing the charts.
	 */
	private JPanel getChartsPanel() {
		JPanel chartsPanel=new JPanel();
		chartsPanel.setLayout(new BoxLayout(chartsPanel,BoxLayout.Y_AXIS));

		// Both charts start without a dataset; they only show data after the first redraw replaces
		// them.
		simulationChartPanel=new ChartPanel(ChartFactory.createXYLineChart(null,
			"Time","Quantity",null,PlotOrientation.VERTICAL,true,false,false));

		comparisonChartPanel=new ChartPanel(ChartFactory.createXYLineChart(null,
			"Time","Normalised fluorescence",null,PlotOrientation.VERTICAL,true,false,false));
		
		chartsPanel.setBorder(BorderFactory.createEtchedBorder());
		chartsPanel.add(simulationChartPanel);
		chartsPanel.add(comparisonChartPanel);
		return chartsPanel;
	}
	
	/*
	 * Returns the protocol.
	 */
	private Protocol getProtocol() {
		return protocol;
	}

	/**
	 * Sets the protocol to the given protocol.
	 * 
	 * @param protocol the protocol to set
	 */
	public void setProtocol(Protocol protocol) {
		// Detaching first stops the old protocol's updates from reaching this panel once it is
		// replaced.
		if (this.protocol!=null) {
			this.protocol.removeProtocolListener(this);
		}
		this.protocol=protocol;
		if (this.protocol!=null) {
			this.protocol.addProtocolListener(this);
		}
		// Clearing comes before setObservations so that the new observations are not removed by
		// the clear.
		chartDataModel.clear();
		chartDataModel.setObservations(protocol!=null?protocol.getObservations():null);
		// With a null protocol Run is disabled, since actionRun would otherwise build a
		// MultipleSimulator with no protocol.
		runButton.setEnabled(protocol!=null);
		redrawCharts();
	}

	/*
	 * Executed when Run button is requested.
	 */
	protected void actionRun() {
		int repeatCount=repeatCountModel.getNumber().intValue();
		MultipleSimulator simulator=new MultipleSimulator(getProtocol(),repeatCount);
		// Called directly from the button's listener, so the charts are only redrawn once the
		// whole run has returned.
		simulator.run();
		// The new results replace the simulated data, while the protocol's observations stay in
		// the model.
		chartDataModel.setSimulatedData(simulator.getObservations());
		redrawCharts();
	}
	
	/*
	 * Returns an array of booleans where each boolean element represents the
	 * visibility of the model view observable with that index.
	 */
	private boolean[] getObservablesVisible() {
		boolean[] result=new boolean[observableChecks.length];
		for (int i=0;i<observableChecks.length;i++) {
			result[i]=observableChecks[i].isSelected();
		}
		return result;
	}
	
	/*
	 * Returns the model view chart.
	 */
	private JFreeChart createModelViewChart() {
		XYIntervalSeriesCollection chartData=chartDataModel.getModelViewChartData();
		JFreeChart chart=ChartFactory.createXYLineChart(null,
			"Time","Quantity",chartData,PlotOrientation.VERTICAL,true,false,false);
		// Draws series lines without shapes; the deviation renderer also fills each series'
		// interval band with its fill paint.
		DeviationRenderer renderer=new DeviationRenderer(true,false);
		// Only series 0 to 2 get explicit colours, red, green and blue; any further series keep
		// the renderer's defaults.
		renderer.setSeriesFillPaint(0,Color.RED);
		renderer.setSeriesFillPaint(1,Color.GREEN);
		renderer.setSeriesFillPaint(2,Color.BLUE);
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesPaint(1, Color.GREEN);
		renderer.setSeriesPaint(2, Color.BLUE);
		chart.getXYPlot().setRenderer(renderer);
		return chart;
	}
	
	/*
	 * Returns the comparison chart.
	 */
	private JFreeChart createComparisonChart() {
		XYIntervalSeriesCollection chartData=chartDataModel.getComparisonChartData();
		JFreeChart chart=ChartFactory.createXYLineChart(null,
			"Time","Fluorescence",chartData,PlotOrientation.VERTICAL,true,false,false);
		// Same rendering as the model view chart, but only series 0 and 1 get explicit colours,
		// red and green.
		DeviationRenderer renderer=new DeviationRenderer(true,false);
		renderer.setSeriesFillPaint(0,Color.RED);
		renderer.setSeriesFillPaint(1,Color.GREEN);
		renderer.setSeriesPaint(0, Color.RED);
		renderer.setSeriesPaint(1, Color.GREEN);
		chart.getXYPlot().setRenderer(renderer);
		return chart;
	}

	@Override
	public void protocolUpdated() {
		// Reads protocol without a null check; it is only reached through a listener that
		// setProtocol attaches to a non-null protocol.
		runButton.setEnabled(protocol!=null);
		// Only the observations are refreshed; simulated data already in the model is left as it
		// is.
		chartDataModel.setObservations(protocol.getObservations());
		redrawCharts();
	}
}
