/*
 * Presents the panel's shared list of candidate results as a read-only table with an iteration
 * column and a distance column, and supplies the renderers for those columns. Rows are read
 * straight from the list, so whoever changes the list must fire a table event afterwards.
 * setTableProperties is called once the JTable has been created with this model.
 */
package norrovex.gui;

import norrovex.gui.InferencePanel.IterationData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class InferenceResultsTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/**
	 * Background for selected distance cells; unselected cells are painted white.
	 */
	static final Color COLOUR_SELECTED_BG = new Color(0xDDDDFF);
	
	private static final int COLINDEX_ITERATION = 0;
	private static final int COLINDEX_DISTANCE = 1;
	private static final String[] COLUMN_NAMES;
	private static final Class<?>[] COLUMN_TYPES;
	static {
		COLUMN_NAMES = new String[2];
		COLUMN_NAMES[COLINDEX_ITERATION] = "Iteration";
		COLUMN_NAMES[COLINDEX_DISTANCE] = "Distance";
		COLUMN_TYPES = new Class<?>[2];
		COLUMN_TYPES[COLINDEX_ITERATION] = Integer.class;
		COLUMN_TYPES[COLINDEX_DISTANCE] = Double.class;
	}

	/**
	 * The same list instance the panel appends to, so the row count follows the list directly.
	 */
	private final List<IterationData> inferenceResults;

	public InferenceResultsTableModel(List<IterationData> inferenceResults) {
		this.inferenceResults = inferenceResults;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	} 
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// A column outside the defined range reports Object.class instead of failing.
		if (columnIndex >= 0 && columnIndex < COLUMN_TYPES.length) {
			return COLUMN_TYPES[columnIndex];
		}
		return Object.class;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		return this.inferenceResults.size();
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int column) {
		switch (column) {
		case COLINDEX_ITERATION:
			// Returns an autoboxed Integer or Double matching COLUMN_TYPES, so the table uses the
			// renderers registered in setTableProperties.
			return this.inferenceResults.get(row).iteration;
		case COLINDEX_DISTANCE:
			return this.inferenceResults.get(row).marginal;
		default:
			return null;
		}
	}

	public void setTableProperties(JTable inferenceResultsTable) {
		for (int i = 0; i < COLUMN_NAMES.length; i++) {
			inferenceResultsTable.getColumnModel().getColumn(i).setHeaderValue(COLUMN_NAMES[i]);
		}
		// One label is reused for every distance cell and formatted to two decimals, so 0.1234
		// shows as "0.12".
		TableCellRenderer doubleRenderer = new TableCellRenderer() {
			private final DecimalFormat doubleFormat = new DecimalFormat("0.00");
			private JLabel label;
			{
				label = new JLabel();
				label.setOpaque(true);
				label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
				label.setHorizontalAlignment(SwingConstants.CENTER);
			}
			@Override
			public Component getTableCellRendererComponent(
					JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				this.label.setBackground((isSelected) ? InferenceResultsTableModel.COLOUR_SELECTED_BG : Color.WHITE);
				this.label.setText(this.doubleFormat.format(value));
				return this.label;
			}
		};
		DefaultTableCellRenderer integerRenderer = new DefaultTableCellRenderer();
		integerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		inferenceResultsTable.setDefaultRenderer(Integer.class, integerRenderer);
		inferenceResultsTable.setDefaultRenderer(Double.class, doubleRenderer);
	}

}
