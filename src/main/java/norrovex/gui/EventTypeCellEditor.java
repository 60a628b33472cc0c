/*
 * Edits a ProtocolEvent in a table cell through a button that opens a modal dialog holding an
 * event type combo box and fields that depend on the type. When editing starts,
 * getTableCellEditorComponent loads the event into the fields through setEvent and returns the
 * button. Clicking the button shows the dialog, and because the dialog is modal,
 * fireEditingStopped runs only after Ok or Cancel hides it. Ok writes the fields back into the
 * same event object that getCellEditorValue returns, while Cancel leaves that object untouched.
 * The buttons and the combo box all report to actionPerformed, which dispatches on their action
 * commands.
 */
package norrovex.gui;

import norrovex.model.ProtocolEvent;
import norrovex.model.ProtocolEvent.EventType;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

public class EventTypeCellEditor extends AbstractCellEditor 
	implements TableCellEditor, ActionListener {
	private static final long serialVersionUID = 1L;
	private static final double F = TableLayout.FILL;
	private static final double P = TableLayout.PREFERRED;
	/**
	 * Action commands that actionPerformed dispatches on; a command matching none of them throws a
	 * RuntimeException.
	 */
	private static final String EDIT = "edit";
	private static final String DONE = "done";
	private static final String CANCEL = "cancel";
	private static final String UPDATE_EVENT_TYPE = "update eventType";
	private JButton button = new JButton();
	private JDialog dialog;
	/**
	 * The event being edited; saveChanges mutates this instance in place, so the table receives
	 * the same object back.
	 */
	private ProtocolEvent event;
	private JComboBox eventTypeList;
	private JLabel eventTypeLabel;
	private JTextField frequencyText;
	private JLabel frequencyLabel;
	private JTextField chemicalNameText;
	private JLabel chemicalLabel;
	private JTextField concentrationText;
	private JLabel concentrationLabel;
	
	public EventTypeCellEditor() {
		button.setActionCommand(EDIT);
        button.addActionListener(this);
        button.setBorderPainted(false);
        
        // The owner is the first Frame the application created, so at least one Frame must exist
        // before this editor is built or the array index fails. Because the dialog is modal,
        // setVisible(true) blocks until the dialog is hidden.
        dialog = new JDialog(Frame.getFrames()[0], "Event type", true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(getEventTypePanel(), BorderLayout.CENTER);
        dialog.getContentPane().add(getActionPanel(), BorderLayout.SOUTH);
        dialog.setMinimumSize(new Dimension(200, 100));
        dialog.pack();
        
        // Runs after both panels are built because setEvent reads the combo box and text fields;
        // it clears the fields and selects NONE.
        setEvent(null);
	}

	private JPanel getEventTypePanel() {
		JPanel panel = new JPanel();
		panel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		// Columns are margin, label, gap, filling field, wider gap, label, gap, filling field,
		// margin; rows are margin, type row, gap, parameter row, margin.
		double[][] sizes = 									   new double[][] {
			{10, P, 10,    F, 	20, P,   10,  F, 10},		// cols
			{10, P, 10, P, 10}}; 		 					// rows
		panel.setLayout(new TableLayout(sizes));
		eventTypeList = new JComboBox(ProtocolEvent.EventType.values());
		// The selection is made before the listener is attached, so updateEventType is not
		// triggered while the text fields are still null.
		eventTypeList.setSelectedIndex(0);
		eventTypeList.addActionListener(this);
		eventTypeList.setActionCommand(UPDATE_EVENT_TYPE);
		eventTypeLabel = new JLabel("Event type:");
		eventTypeLabel.setLabelFor(eventTypeList);
		panel.add(eventTypeLabel, "1,1");
		// "3,1,7,1" stretches the combo box from column 3 to column 7, across the chemical label
		// and field below it.
		panel.add(eventTypeList, "3,1,7,1");
		
		frequencyText = new JTextField(10);
		frequencyLabel = new JLabel("Frequency:");
		frequencyLabel.setLabelFor(frequencyText);
		panel.add(frequencyLabel, "1,3");
		panel.add(frequencyText, "3,3");
		
		// shares the frequency cells; only one of the two is visible at a time
		concentrationText = new JTextField(10);
		concentrationLabel = new JLabel("Concentration:");
		concentrationLabel.setLabelFor(concentrationText);
		panel.add(concentrationLabel, "1,3");
		panel.add(concentrationText, "3,3");
		
		chemicalNameText = new JTextField(10);
		chemicalLabel = new JLabel("Chemical:");
		chemicalLabel.setLabelFor(chemicalNameText);
		panel.add(chemicalLabel, "5,3");
		panel.add(chemicalNameText, "7,3");
		
		return panel;
	}

	private Component getActionPanel() {
		JPanel panel = new JPanel();
		panel.setBackground(NorroVex.COLOUR_CONTROL_BG);
		// The filling columns on both sides keep the two buttons centred.
		double[][] sizes = 									   new double[][] {
			{F, P, 10, P,    F},	// cols
			{10, P, 10}}; 	// rows
		panel.setLayout(new TableLayout(sizes));
		
		JButton doneButton = new JButton("Ok");
		doneButton.setActionCommand(DONE);
		doneButton.addActionListener(this);
		panel.add(doneButton, "1,1");
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(CANCEL);
		cancelButton.addActionListener(this);
		panel.add(cancelButton, "3,1");
		
		return panel;
	}

	public void actionPerformed(ActionEvent e) {
        if (EDIT.equals(e.getActionCommand())) {
            dialog.setVisible(true);
            // Reached only once the modal dialog has been hidden by Ok or Cancel, so the table
            // then reads the saved or unchanged event.
            fireEditingStopped();
        } else if (DONE.equals(e.getActionCommand())) {
            saveChanges();
            dialog.setVisible(false);
        } else if (CANCEL.equals(e.getActionCommand())) {
            dialog.setVisible(false);
        } else if (UPDATE_EVENT_TYPE.equals(e.getActionCommand())) {
            updateEventType();
        }  
        else
        	throw new RuntimeException("Unknown event: " + e.toString());
	}

	public Object getCellEditorValue() {
		return event;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// The value must be a non-null ProtocolEvent, since toString is called on it before
		// setEvent runs.
		event = (ProtocolEvent) value;
        button.setText(event.toString());		
        setEvent(event);
		return button;
	}
	
	private void setEvent(ProtocolEvent event) {
		this.event = event;
		if (event == null) {
			eventTypeList.setSelectedItem(ProtocolEvent.EventType.NONE);
			frequencyText.setText("");
	        chemicalNameText.setText("");
	        concentrationText.setText("");
	        updateEventType();
	        return;
        }
		eventTypeList.setSelectedItem(event.getType());
        frequencyText.setText(event.getFrequency());
        chemicalNameText.setText(event.getChemical());
        concentrationText.setText(event.getConcentration());
		
        eventTypeList.setEnabled(true);
        eventTypeLabel.setEnabled(true);
        setFieldsVisible(event.getType());
	}
	
	/**
	 * ELECTRICAL shows only frequency; CHEMICAL_MODIFIER and CHEMICAL_STIMULUS show chemical and
	 * concentration; any other type, NONE included, hides all three. Frequency and concentration
	 * share cells, and this logic never makes both visible at once.
	 */
	private void setFieldsVisible(EventType type) {
		boolean isElectrical = type == ProtocolEvent.EventType.ELECTRICAL;
        boolean isChemical = type == ProtocolEvent.EventType.CHEMICAL_MODIFIER
        	|| type == ProtocolEvent.EventType.CHEMICAL_STIMULUS;
        
        frequencyText.setVisible(isElectrical);
        frequencyLabel.setVisible(isElectrical);
        
        chemicalNameText.setVisible(isChemical);
        chemicalLabel.setVisible(isChemical);

        concentrationText.setVisible(isChemical);
        concentrationLabel.setVisible(isChemical);		
	}

	private void saveChanges() {
		// Nothing is written back if no event has been loaded, for example when Ok is pressed
		// before any cell was edited.
		if (event == null)
			return;
		// Text values are stored trimmed, so " 10 " becomes "10". Fields that are hidden for the
		// chosen type are saved as well.
		event.setType((EventType) eventTypeList.getSelectedItem());
		try {
			event.setFrequency(frequencyText.getText().trim());
		}
		catch (NumberFormatException e) {
			event.setDuration(0);
		}
		event.setChemical(chemicalNameText.getText().trim());
		event.setConcentration(concentrationText.getText().trim());
	}

	private void updateEventType() {
		// Triggered by the combo box, so the visible fields follow the selection at once, before
		// Ok is pressed.
		EventType type = (EventType) eventTypeList.getSelectedItem();
        setFieldsVisible(type);
	}
}
