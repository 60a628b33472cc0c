package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.ProtocolListener;
import norrovex.model.Rates;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Arrays;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * This class maps the information in a Protocol to a table that can be 
 * presented to the user. 
 *  
 */
public class ProtocolEventsTableModel extends AbstractTableModel implements ProtocolListener {

	private static final long serialVersionUID = 1L;

	// Columns
	static final int COLINDEX_START_TIME = 0;
	static final int COLINDEX_DURATION = 1;
	static final int COLINDEX_SUMMARY = 2;
	static final int COLINDEX_DESCRIPTION = 3;
	static final int COLINDEX_EXOCYTOSIS = 4;
	static final int COLINDEX_CME = 5; 
	static final int COLINDEX_ADBE = 6;
	static final int COLINDEX_BUDDING = 7;
	static final int COLINDEX_POOL_CHANGE = 8;
	static final int COLINDEX_DELTAT_EXOCYTOSIS = 9; 
	static final int COLINDEX_DELTAT_CME = 10; 
	static final int COLINDEX_DELTAT_ADBE = 11; 
	static final int COLINDEX_DELTAT_BUDDING = 12; 
	static final int COLINDEX_DELTAT_POOL_CHANGE = 13; 
	static final int COLINDEX_TAGGING = 14;
	static final int COLINDEX_ACID_PULSE = 15;
	static final int COLINDEX_AMMONIA_PULSE = 16;
	
	// Column definitions
	public static final String[] COLUMN_NAMES = {
		"<html><center>Start<br/>Time</center></html>",
		"Duration",
		"Event",
		"Description",
		"<html><center>Exocytosis<br/>Rate</center></html>",
		"<html><center>CME<br/>Rate</center></html>",
		"<html><center>ADBE<br/>Rate</center></html>",
		"<html><center>E -&gt; V<br/>Rate</center></html>",
		"<html><center>RP -&gt; RRP<br/>Rate</center></html>",
		"<html><center>Exocytosis<br/>Delay</center></html>",
		"<html><center>CME<br/>Delay</center></html>",
		"<html><center>ADBE<br/>Delay</center></html>",
		"<html><center>E -&gt; V<br/>Delay</center></html>",
		"<html><center>RP -&gt; RRP<br/>Delay</center></html>",
		"<html><center>FM Dye<br/>Present</center></html>",
		"<html><center>Acid<br/>Pulse</center></html>",
		"<html><center>Ammonium<br/>Pulse</center></html>"
	};

	/**
	 * Class array of column types.
	 */
	public static final Class<?>[] COLUMN_TYPES = {
		Double.class,
		Double.class,
		ProtocolEvent.EventType.class,
		String.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Rates.RateValue.class,
		Boolean.class,
		Boolean.class,
		Boolean.class
	};
	
	/**
	 * First of the 'Rate' columns
	 */
	private static final int FIRST_RATE_COLUMN = COLINDEX_EXOCYTOSIS;
	
	// Colours of cells etc
	static final Color COLOUR_SAFE_TIME_BG = new Color(204,255,221);
	static final Color COLOUR_OVERLAP_TIME_BG = new Color(255,204,221);
	
	static final Color COLOUR_INFERRED_RATE_BG = new Color(255,204,221);
	static final Color COLOUR_INFERRED_RATE_FG = Color.GRAY;
	static final Color COLOUR_DEFAULT_RATE_BG = new Color(204,255,221);
	static final Color COLOUR_DEFAULT_RATE_FG = Color.GRAY;
	static final Color COLOUR_OVERRIDE_RATE_BG = new Color(255,255,221);
	static final Color COLOUR_OVERRIDE_RATE_FG= Color.BLACK;
	
	static final Color COLOUR_SELECTED_BG = new Color(221,221,255);
	
	// Data
	Protocol protocol;
	
	// Info about selected row
	boolean selectedRowAncestorRates[][];
	
	String rateValueStrings[][];
	
	int selectedRow;
	
	boolean changingProtocolEvent;
	
	/**
	 * True for columns 4 to 13 inclusive, the ten columns backed by Rates.values; the three
	 * Boolean columns after them are excluded.
	 */
	public static boolean isRateColumn(int columnIndex){
		if (columnIndex >= FIRST_RATE_COLUMN && columnIndex < COLINDEX_DELTAT_POOL_CHANGE + 1){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the protocol being used as data.
	 * 
	 * @return The protocol being used as data.
	 */
	public Protocol getProtocol(){
		return protocol;
	}


	/**
	 * Sets the protocol to be used as data in the table.
	 * 
	 * @param protocol The protocol to use.
	 */
	public void setProtocol(Protocol protocol){
		// Detach from the previous protocol first so its later changes no longer trigger
		// updateTableView on this model.
		if (this.protocol != null){
			this.protocol.removeProtocolListener(this);
		}
		this.protocol = protocol;
		if (this.protocol != null){
			this.protocol.addProtocolListener(this);
		}
		// Resetting to row 0 also rebuilds the cached rate strings and ancestor flags for the new
		// protocol's row count.
		setSelectedRow(0);
		
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// Out-of-range indexes get Object.class rather than an ArrayIndexOutOfBoundsException.
		if (columnIndex < 0 || columnIndex >= COLUMN_TYPES.length){
			return Object.class;
		}
		return COLUMN_TYPES[columnIndex];
	}
	
	/**
	 * Sets the selected row and fires update to renderer. 
	 * 
	 * @param rowIndex The index of the selected row.
	 */
	public void setSelectedRow(int rowIndex){
		// Store the index before rebuilding, because updateTableView uses selectedRow to decide
		// which row's ancestor flags to keep.
		selectedRow = rowIndex;
		updateTableView();
	}
	
	/**
	 * Update certain aspects of the table view, such as the ancestor cell 
	 * info.
	 */
	private void updateTableView(){
		
		// Make sure selectedRowAncestorRates is regenerated
		if (protocol == null){
			// With no protocol, one-row placeholder arrays are kept so the renderers can still
			// index [0][n] without a null check.
			selectedRowAncestorRates = new boolean[1][Rates.VALUES_LENGTH]; 
			rateValueStrings = new String[1][Rates.VALUES_LENGTH];
			return;
		}
		
		// One row per event plus row 0 for the default rates. The second index is the rate index
		// 0..9, not the table column, so column 9 maps to index 5.
		rateValueStrings = new String[protocol.events.size() + 1][Rates.VALUES_LENGTH];
		// For each row
		for (int rowIndex=0; rowIndex < rateValueStrings.length; rowIndex++){
			
			// Row 0 gets every flag of its own row set; any other row gets flags on the rows
			// holding its ancestor events for each rate.
			boolean ancestorRates[][] = getAncestorRates(rowIndex);
			if (rowIndex == selectedRow){
				selectedRowAncestorRates = ancestorRates;
			}
			
			// Compute rates strings
			for (int rateIndex=0; rateIndex < Rates.VALUES_LENGTH; rateIndex ++){
				
				if (ancestorRates[rowIndex][rateIndex]){
					// Rate set for this column/row on events row
					ProtocolEvent event = getProtocolEvent(rowIndex);
					Rates.RateValue rateValue = event.getRates().values[rateIndex];
					rateValueStrings[rowIndex][rateIndex] = Double.toString(rateValue.value);
				}
				
				
				// Find first ancestor event with value and use it in display:
				boolean rateFound = false;
				// Every row is scanned for each cell. One ancestor shows that ancestor's value, a
				// second one replaces the text with "Mixed", and no ancestor leaves "Error".
				for (int currentRow=0; currentRow < ancestorRates.length; currentRow ++){
				
					if (ancestorRates[currentRow][rateIndex]){
						// Ancestor found for this row/column
						if (rateFound){
							// Already found one, so display "Mixed"
							rateValueStrings[rowIndex][rateIndex] = "Mixed";
							break;
						}
						// Get the 1st ancestor event values for this cell
						ProtocolEvent event = getProtocolEvent(currentRow);
						Rates.RateValue currentRateValue = event.getRates().values[rateIndex];
						rateValueStrings[rowIndex][rateIndex] = "" + currentRateValue.value;
						rateFound = true;
					}

				}
				if (!rateFound){
					rateValueStrings[rowIndex][rateIndex] = "Error";
				}
			}
		}
		
		// Tells the JTable that everything may have changed, including the row count after events
		// are added or removed.
		fireTableDataChanged();
	}
	
	/**
	 * Returns an array indicating which table rows (first index) hold an 
	 * ancestor event for each of the rate columns (second index). For the
	 * default event row, all rates of the default row are set to true.
	 * 
	 * @param rowIndex The index of the protocol rate row in the table.
	 * @return An array indicating which rate columns should be updated for the
	 *         rate in rowIndex.
	 */
	private boolean[][] getAncestorRates(int rowIndex){

		// Rows are table rows, including default row 0, and columns are rate indexes 0..9.
		boolean result[][] = new boolean[protocol.events.size() + 1][Rates.VALUES_LENGTH]; 
		
		if (rowIndex != 0){
			// Get the event purely for the rates:
			ProtocolEvent event = protocol.events.get(rowIndex - 1);
			for (int rateIndex=0; rateIndex < Rates.VALUES_LENGTH; rateIndex ++){
					
				Set<ProtocolEvent> ancestors = protocol.getAncestorEventsForRate(event,rateIndex);
				
				for (ProtocolEvent ancestor : ancestors){	
					if (protocol.defaultEvent == ancestor){
						// Default event is a special case:
						result[0][rateIndex] = true;
					} else {
						// Event list positions are shifted by one because table row 0 is the
						// default event; an event at list index 2 sits in table row 3.
						int ancestorRowIndex = protocol.events.indexOf(ancestor) + 1; 
						result[ancestorRowIndex][rateIndex] = true;
					}
				}
			}
		} else {
			// Special case for default row, always fill all rates for the
			// selected row:
			Arrays.fill(result[0],true);
		}
		
		return result;
		
	}

	/**
	 * Returns the number of columns in the model
	 * 
	 * @return Returns the number of columns in the model.
	 */
	@Override
	public int getColumnCount(){
		return COLUMN_NAMES.length;
	}

	/**
	 * Returns the number of rows in the model. A <code>JTable</code> uses this
	 * method to determine how many rows it should display.
	 * 
	 * @return the number of rows in the model
	 * @see #getColumnCount
	 */
	@Override
	public int getRowCount() {
		// Protocol null?
		if (protocol == null){
			// No protocol means an empty table, not even the default rates row.
			return 0;
		}
		// Plus one for default rates row
		return protocol.events.size() + 1;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		if (protocol == null){
			return null;
		}

		// Row 0 is the default rates row: only the description and the rate and flag columns carry
		// values.
		if (rowIndex == 0){

			switch (columnIndex){
			case COLINDEX_START_TIME:
				return "";
			case COLINDEX_DURATION:
				return "";
			case COLINDEX_SUMMARY:
				return "";
			case COLINDEX_DESCRIPTION:
				return "Default rates";
			case COLINDEX_EXOCYTOSIS:
			case COLINDEX_CME:
			case COLINDEX_ADBE:
			case COLINDEX_BUDDING:
			case COLINDEX_POOL_CHANGE:
			case COLINDEX_DELTAT_EXOCYTOSIS:
			case COLINDEX_DELTAT_CME:
			case COLINDEX_DELTAT_ADBE:
			case COLINDEX_DELTAT_BUDDING:
			case COLINDEX_DELTAT_POOL_CHANGE:
				// Subtracting FIRST_RATE_COLUMN turns a table column into a rate index; column 4
				// gives values[0] and column 13 gives values[9].
				return protocol.getDefaultRates().values[columnIndex - FIRST_RATE_COLUMN];
			case COLINDEX_TAGGING:
				return protocol.getDefaultRates().tagging;
			case COLINDEX_ACID_PULSE:
				return protocol.getDefaultRates().acidPulsePresent;
			case COLINDEX_AMMONIA_PULSE:
				return protocol.getDefaultRates().ammoniaPulsePresent;
			default: return null;
			}

		}
		
		// Get row data
		ProtocolEvent event = protocol.events.get(rowIndex - 1);

		switch (columnIndex){
		case COLINDEX_START_TIME:
			return event.getStartTime();
		case COLINDEX_DURATION:
			return event.getDuration();
		case COLINDEX_SUMMARY:
			return event;
		case COLINDEX_DESCRIPTION:
			return event.getDescription();
		case COLINDEX_EXOCYTOSIS:
		case COLINDEX_CME:
		case COLINDEX_ADBE:
		case COLINDEX_BUDDING:
		case COLINDEX_POOL_CHANGE:
		case COLINDEX_DELTAT_EXOCYTOSIS:
		case COLINDEX_DELTAT_CME:
		case COLINDEX_DELTAT_ADBE:
		case COLINDEX_DELTAT_BUDDING:
		case COLINDEX_DELTAT_POOL_CHANGE:
			return event.getRates().values[columnIndex - FIRST_RATE_COLUMN];
		case COLINDEX_TAGGING:
			return event.getRates().tagging;
		case COLINDEX_ACID_PULSE:
			return event.getRates().acidPulsePresent;
		case COLINDEX_AMMONIA_PULSE:
			return event.getRates().ammoniaPulsePresent;

		default: return null;
		}

	}

	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		// Edits to rows or columns that isCellEditable rejects are dropped silently.
		if (!isCellEditable(rowIndex, columnIndex)){
			return;
		}
		
		// Columns 0 to 3 are event fields. Everything from column 4 on, including the three
		// Boolean columns, is stored in a Rates object.
		if (columnIndex < FIRST_RATE_COLUMN){
			setNonRateValue(aValue, rowIndex, columnIndex);
		} else {
			setRateValue(aValue, rowIndex, columnIndex);
		}

	}
	
	private void setRateValue(Object aValue, int rowIndex, int columnIndex){
		
		Rates rates;
		if (rowIndex == 0){
			// Default event rates
			rates = protocol.getDefaultRates();
		} else {
			// Get row data
			ProtocolEvent event = protocol.events.get(rowIndex - 1);
			rates = event.getRates();
		}
		
		// If aValue type rate value, then its already been parsed and
		// just needs setting:
		if (aValue instanceof Rates.RateValue){
			switch (columnIndex){
			case COLINDEX_EXOCYTOSIS:
			case COLINDEX_CME:
			case COLINDEX_ADBE:
			case COLINDEX_BUDDING:
			case COLINDEX_POOL_CHANGE:
			case COLINDEX_DELTAT_EXOCYTOSIS:
			case COLINDEX_DELTAT_CME:
			case COLINDEX_DELTAT_ADBE:
			case COLINDEX_DELTAT_BUDDING:
			case COLINDEX_DELTAT_POOL_CHANGE:
				rates.values[columnIndex - FIRST_RATE_COLUMN] = (Rates.RateValue)aValue;
			}
			return;	
		}

		// Value needs parsing and value/type has not been previously recorded:
		Class<?> clazz = COLUMN_TYPES[columnIndex];
		Rates.RateValue rateValue = null;
		boolean booleanValue = false;

		if (Rates.RateValue.class == clazz){
			// A blank entry turns the cell back into the shared INHERITED_RATE marker instead of a
			// number.
			if (aValue == null || ((String)aValue).trim().length() == 0){
				rateValue = Rates.RateValue.INHERITED_RATE;
			} else {
				try{
					// Negative input is clamped, so "-2.5" is stored as 0.0. Text that does not
					// parse also becomes 0.
					double value = Math.max(0, Double.parseDouble((String)aValue));
					rateValue = new Rates.RateValue(value);
				} catch (NumberFormatException ex){
					rateValue = new Rates.RateValue(0);
				}
			}
		} else if (Boolean.class == clazz){
			try{ booleanValue = ((Boolean)aValue).booleanValue(); } catch (NumberFormatException ex){};
		}

		switch (columnIndex){
		case COLINDEX_EXOCYTOSIS:
		case COLINDEX_CME:
		case COLINDEX_ADBE:
		case COLINDEX_BUDDING:
		case COLINDEX_POOL_CHANGE:
		case COLINDEX_DELTAT_EXOCYTOSIS:
		case COLINDEX_DELTAT_CME:
		case COLINDEX_DELTAT_ADBE:
		case COLINDEX_DELTAT_BUDDING:
		case COLINDEX_DELTAT_POOL_CHANGE:
			rates.values[columnIndex - FIRST_RATE_COLUMN] = rateValue;
			break;
		case COLINDEX_TAGGING:
			rates.tagging = booleanValue;
			// If we're setting the default event rate, need to update the rates on
			// all the other events:
			if (rowIndex == 0 && protocol != null){
				for (ProtocolEvent event : protocol.events){
					event.getRates().tagging = booleanValue;
				}
			}
			break;
		case COLINDEX_ACID_PULSE:
			rates.acidPulsePresent = booleanValue;
			// If we're setting the default event rate, need to update the rates on
			// all the other events:
			if (rowIndex == 0 && protocol != null){
				for (ProtocolEvent event : protocol.events){
					event.getRates().acidPulsePresent = booleanValue;
				}
			}
			break;
		case COLINDEX_AMMONIA_PULSE:
			rates.ammoniaPulsePresent = booleanValue;
			// If we're setting the default event rate, need to update the rates on
			// all the other events:
			if (rowIndex == 0 && protocol != null){
				for (ProtocolEvent event : protocol.events){
					event.getRates().ammoniaPulsePresent = booleanValue;
				}
			}
			break;
		}
		// Listeners, including this model through protocolUpdated, rebuild after every rate edit.
		protocol.fireProtocolModified();
	}
	
	private void setNonRateValue(Object aValue, int rowIndex, int columnIndex){
		
		// Row 0 has no start time, duration or description.
		if (rowIndex == 0){
			// Default rates row does not have these columns to set
			// so just bail.
			return;
		}

		// Get row data
		ProtocolEvent event = protocol.events.get(rowIndex - 1);

		switch (columnIndex){
		case COLINDEX_START_TIME: 
			try{ 
				// Changing the start time re-sorts the events, so the edited event may move to
				// another row. Text that does not parse leaves the old value and skips the sort.
				event.setStartTime(Double.parseDouble(((String)aValue).trim()));
				// Update event list ordering
				protocol.sortEvents();
			} catch (NumberFormatException ex){ };
			break;
		case COLINDEX_DURATION: 
			try{ 

				event.setDuration(Double.parseDouble(((String)aValue).trim()));
			} catch (NumberFormatException ex){ };
			break;
		case COLINDEX_DESCRIPTION:
			event.setDescription(((String)aValue).trim());
			break;
		}

		// Fired even when parsing failed and nothing changed.
		protocol.fireProtocolModified();
	}


	/*
	 * (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {

		// Valid row index?
		if (protocol == null || rowIndex < 0 || rowIndex > protocol.events.size()){
			// Valid rows run from 0 to events.size() inclusive, because row 0 is the extra default
			// row.
			return false;
		}
		// Default rate row only has rate columns editable:
		if (rowIndex == 0 && columnIndex < FIRST_RATE_COLUMN){
			return false;
		}
		// All other cases must be OK:
		return true;
	}

	/**
	 * Removes a event from the table model.
	 * 
	 * @param rowIndex The row index of the event to be removed. 
	 */
	public void removeEvent(int rowIndex){
		if (protocol == null){
			return;
		}

		// Row 0, the default event, can never be removed; rows outside the range are ignored.
		if (rowIndex > 0 && rowIndex <= protocol.events.size()){
			protocol.removeEvent(protocol.events.get(rowIndex - 1));
			updateTableView();
		}
	}
	
	/**
	 * Adds a new event to the table.
	 *
	 */
	public ProtocolEvent addNewEvent(){
		if (protocol == null){
			return null;
		}
		// A new event starts with time 0 and duration 0. Its row after the rebuild depends on
		// where the protocol places it.
		ProtocolEvent newEvent = ProtocolEvent.getNullEvent(0,0,"New event");
		protocol.addEvent(newEvent);
		updateTableView();
		return newEvent;
	}	

	/**
	 * Configures table properties for use with this class
	 * 
	 * @param eventsTable The table to configure.
	 */
	public void setTableProperties(JTable eventsTable){

		// Assumes the table already has one column per COLUMN_NAMES entry, in model order.
		for (int index=0; index<COLUMN_NAMES.length; index++){
			eventsTable.getColumnModel().getColumn(index).setHeaderValue(COLUMN_NAMES[index]);
		}

		TableCellEditor timeEditor = new DefaultCellEditor(new JTextField());

		TableCellRenderer timeRenderer = new TimeRenderer();

		TableCellEditor eventTypeEditor = new EventTypeCellEditor();

		// A single label is reused for every cell, so the background is set on every call so that
		// no colour carries over from the previous cell.
		TableCellRenderer textRenderer = new TableCellRenderer(){
			private JLabel label = new JLabel();
			{ 
				label.setOpaque(true);
				label.setFont(new Font(Font.SANS_SERIF,Font.PLAIN,12));
			};

			@Override
			public Component getTableCellRendererComponent(
					JTable table,
					Object value,
					boolean isSelected,
					boolean hasFocus,
					int row,
					int column
			){
				label.setBackground(row == 0 ? Color.LIGHT_GRAY : 
					row == selectedRow ? COLOUR_SELECTED_BG : Color.WHITE);
				label.setText(value + "");
				return label;
			}};

			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_START_TIME).setCellEditor(timeEditor);
			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_START_TIME).setCellRenderer(timeRenderer);
			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_DURATION).setCellEditor(timeEditor);
			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_DURATION).setCellRenderer(timeRenderer);

			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_SUMMARY).setCellEditor(eventTypeEditor);
			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_SUMMARY).setCellRenderer(textRenderer);
			eventsTable.getColumnModel().getColumn(ProtocolEventsTableModel.COLINDEX_DESCRIPTION).setCellRenderer(textRenderer);

			TableCellEditor rateValueEditor = new RateValueEditor();

			DefaultCellEditor booleanEditor = new DefaultCellEditor(new JCheckBox());
			((JCheckBox)booleanEditor.getComponent()).setHorizontalAlignment(JCheckBox.CENTER);
			TableCellRenderer booleanRenderer = new BooleanRateRenderer();

			TableCellRenderer rateValueRenderer = new RateValueRenderer();

			// Rate and Boolean columns are reached through their column class, using COLUMN_TYPES
			// from getColumnClass, rather than by column index.
			eventsTable.setDefaultRenderer(Rates.RateValue.class,rateValueRenderer);
			eventsTable.setDefaultRenderer(Boolean.class,booleanRenderer);

			eventsTable.setDefaultEditor(Rates.RateValue.class,rateValueEditor);
			eventsTable.setDefaultEditor(Boolean.class,booleanEditor);
	}

	/**
	 * Returns the table row index of an event.
	 * 
	 * @param protocolEvent The event to find.
	 * @return The index of the event in the table, or <code>-1</code> if not
	 * found.
	 */
	public int getEventRow(ProtocolEvent protocolEvent){

		// Returns -1 for a missing protocol, a null event or an unknown event; the default event
		// maps to row 0 and event list index i maps to row i + 1.
		if (protocol == null || protocolEvent == null){
			return -1;
		}
		// Default event is a special case:
		if (protocol.defaultEvent == protocolEvent){
			return 0;
		}
		int row = protocol.events.indexOf(protocolEvent);
		if (row == -1){
			return -1;
		}
		return row + 1;

	}

	/**
	 * Renderer which renders tables <code>Time</code> columns using a 
	 * <code>JLabel</code> showing the time and a background showing
	 * safe and overlap zones.
	 * 
	 */
	class TimeRenderer implements TableCellRenderer{

		private JLabel label = new JLabel();

		public TimeRenderer(){
			label.setOpaque(true);
			label.setFont(new Font(Font.SANS_SERIF,Font.PLAIN,12));
		}


		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
		) {
			// The default row and the selected row take priority over overlap colouring.
			// isOverlappingTime takes an event list index, hence row - 1.
			if (row == 0){
				label.setBackground(Color.LIGHT_GRAY);
			} else if (row == selectedRow){
				label.setBackground(COLOUR_SELECTED_BG);
			} else if (protocol != null){
				// Overlapping event time?
				label.setBackground(
					protocol.isOverlappingTime(row - 1) ? 
					COLOUR_OVERLAP_TIME_BG :
					COLOUR_SAFE_TIME_BG
				);
			}

			label.setText(value + "");

			return label;
		}
	}

	/**
	 * Renderer for rate column to render in a colour indicated whether the 
	 * rate is absolute,
	 * default or inferred from the triggers.
	 */
	class RateValueRenderer implements TableCellRenderer{

		private JLabel label = new JLabel();

		RateValueRenderer(){
			label.setOpaque(true);
			label.setFont(new Font(Font.SANS_SERIF,Font.PLAIN,12));
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
		) {

			// Is row selected
			if (isSelected){
				// Selected cells ignore the rate type. Only the fill is changed, so the foreground
				// stays as the last cell left it.
				label.setBackground(COLOUR_SELECTED_BG);
			} else if (protocol != null){
				
				// Setting rate cell, need to set background according to the type of rate it is. Get the 
				// event at this row:
				Rates.RateValue storedValue = null;
				ProtocolEvent event = getProtocolEvent(row);
				switch(column){
				case COLINDEX_EXOCYTOSIS:
				case COLINDEX_CME:
				case COLINDEX_ADBE:
				case COLINDEX_BUDDING:
				case COLINDEX_POOL_CHANGE:
				case COLINDEX_DELTAT_EXOCYTOSIS:
				case COLINDEX_DELTAT_CME:
				case COLINDEX_DELTAT_ADBE:
				case COLINDEX_DELTAT_BUDDING:
				case COLINDEX_DELTAT_POOL_CHANGE:
					storedValue = event.getRates().values[column - FIRST_RATE_COLUMN];
					break;
				}
				if (storedValue != null){
					// The colour follows the rate's type: FIXED marks an override, INHERITED comes
					// from defaults, and INFERRED comes from triggers.
					switch (storedValue.type){
					case FIXED: 
						label.setBackground(COLOUR_OVERRIDE_RATE_BG);
						label.setForeground(COLOUR_OVERRIDE_RATE_FG);
						break;
					case INHERITED: 
						label.setBackground(COLOUR_DEFAULT_RATE_BG);
						label.setForeground(COLOUR_DEFAULT_RATE_FG);
						break;
					case INFERRED: 
						label.setBackground(COLOUR_INFERRED_RATE_BG);
						label.setForeground(COLOUR_INFERRED_RATE_FG);
						break;
					default: 
						throw new RuntimeException("Unknown rate value type");
					}
				} else {
					// Reached when the row has no stored RateValue in this column; it is drawn
					// with the override colours.
					label.setBackground(
						storedValue == Rates.RateValue.INHERITED_RATE ?
						COLOUR_DEFAULT_RATE_BG : COLOUR_OVERRIDE_RATE_BG
					);
					label.setForeground(
						storedValue == Rates.RateValue.INHERITED_RATE ?
						COLOUR_DEFAULT_RATE_FG : COLOUR_OVERRIDE_RATE_FG
					);
				}

			
			}

			// Setting text uses rate value strings built when updateTableView was called
			label.setText(rateValueStrings[row][column - FIRST_RATE_COLUMN]);

			// A thick black border marks the cells that the selected row's rates are taken from.
			if (selectedRowAncestorRates != null && selectedRowAncestorRates[row][column - FIRST_RATE_COLUMN]){
				label.setBorder(BorderFactory.createLineBorder(Color.BLACK,2));
			} else {
				label.setBorder(null);
			}

			return label;
		}


	}

	class BooleanRateRenderer implements TableCellRenderer{

		private JCheckBox checkbox = new JCheckBox();
		{
			checkbox.setHorizontalAlignment(JCheckBox.CENTER);
		}

		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
		) {

			// The checkbox is shared across cells, so every call sets both its background and its
			// selected state.
			checkbox.setBackground(isSelected ? COLOUR_SELECTED_BG : Color.WHITE);

			if (isSelected){
				checkbox.setBackground(COLOUR_SELECTED_BG);
			} else if (row == 0) {
				// The default row is always drawn in the default colour, because it is the
				// reference the other rows are compared with.
				checkbox.setBackground(COLOUR_DEFAULT_RATE_BG);
			} else if (protocol != null) {

				// Compare against the default rates value for this column
				boolean defaultValue = (Boolean)value;
				switch (column){
				case COLINDEX_TAGGING:
					defaultValue = protocol.getDefaultRates().tagging;
					break;
				case COLINDEX_ACID_PULSE: 
					defaultValue = protocol.getDefaultRates().acidPulsePresent; 
					break;
				case COLINDEX_AMMONIA_PULSE: 
					defaultValue = protocol.getDefaultRates().ammoniaPulsePresent; 
					break;
				}
				// An event cell matching the default row's flag gets the default colour; a
				// differing cell gets the override colour.
				checkbox.setBackground(
					((Boolean)value) == defaultValue ? COLOUR_DEFAULT_RATE_BG : COLOUR_OVERRIDE_RATE_BG
				);
			}

			checkbox.setSelected((Boolean)value);

			return checkbox;
		}

	}

	class RateValueEditor extends DefaultCellEditor{

		private static final long serialVersionUID = 1L;


		public RateValueEditor() {
			super(new JTextField());
		}

		/*
		 * (non-Javadoc)
		 * @see javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int row, int column) {
			Rates.RateValue rateValue = (Rates.RateValue)value;
			// The text field is given the bare number; a null cell starts at 0. Committed text
			// comes back through setValueAt as a String and is parsed there.
			return super.getTableCellEditorComponent(table, rateValue == null ? 0 : rateValue.value, isSelected, row, column);
		}

	}

	public void setProtocolEvent(ProtocolEvent protocolEvent){
		
		System.out.println("ProtocolEventsTableModel.setProtocolEvent");
		
		// Guards against re-entry: a selection change can cause another call before this one
		// finishes, and such nested calls are ignored.
		if (changingProtocolEvent){
			return;
		}
		changingProtocolEvent = true;
		try{
			if (protocol != null){
				// Fire event to update currently selected rows display:
				if (protocolEvent == protocol.defaultEvent){
					setSelectedRow(0);
				} else {
					// An event not in the list gives indexOf -1, which selects row 0.
					setSelectedRow(protocol.events.indexOf(protocolEvent) + 1);
				}
				updateTableView();
			}
		} finally {
			// Cleared in finally so that an exception does not leave every later call ignored.
			changingProtocolEvent = false;
		}
		
	}

	/**
	 * Maps table rows to events, with row 0 as the default event; out-of-range rows and a missing
	 * protocol give null.
	 */
	public ProtocolEvent getProtocolEvent(int rowIndex){
		if (protocol == null || rowIndex < 0 || rowIndex > protocol.events.size()){
			return null;
		}
		if (rowIndex == 0){
			return protocol.defaultEvent;
		}
		return protocol.events.get(rowIndex - 1);
	}
	
	@Override
	public void protocolUpdated() {

		// Any protocol change rebuilds the cached strings and ancestor flags and refreshes the
		// whole table.
		updateTableView();
	
	}

}
