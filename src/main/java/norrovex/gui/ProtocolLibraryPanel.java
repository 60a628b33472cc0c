/*
 * Shows a list of protocols in a single-selection table, with New, Duplicate, Remove, Load and
 * Save buttons and a read-only view of the selected protocol's experiment name, notes and
 * schematic. The panel's protocols list holds the data; each change to it is followed by an event
 * on the table model, and table-model and selection events both run changeSelectedProtocol. That
 * method moves this panel's ProtocolListener to the newly selected protocol, refreshes the detail
 * fields and the schematic, notifies ProtocolSelectionListeners and enables or disables the
 * buttons that need a selection. The sub-panels must be built before changeSelectedProtocol first
 * runs.
 */
package norrovex.gui;

import info.clearthought.layout.TableLayout;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Panel listing the loaded protocols, with actions to create, duplicate, remove, load and save them,
 * and a read-only view of the selected protocol's experiment name, notes and schematic.
 */
public class ProtocolLibraryPanel extends javax.swing.JPanel implements java.awt.event.ActionListener, norrovex.model.ProtocolListener {

    private static final long serialVersionUID = 1L;

    /**
     * TableLayout column and row sizes: FILL takes the leftover space and PREFERRED takes the
     * component's preferred size; the plain 10 entries are fixed gaps.
     */
    private static final double FILL = TableLayout.FILL;
    private static final double PREFERRED = TableLayout.PREFERRED;

    /**
     * Action commands that actionPerformed matches to choose which button handler runs.
     */
    private static final String ACTION_NEW = "new";
    private static final String ACTION_DUPLICATE = "duplicate";
    private static final String ACTION_REMOVE = "remove";
    private static final String ACTION_LOAD = "load";
    private static final String ACTION_SAVE = "save";

    private final java.util.List<ProtocolSelectionListener> protocolSelectionListeners = new java.util.ArrayList<ProtocolSelectionListener>();

    /**
     * Rows of the table; changeSelectedProtocol and the handlers use a selected row index directly
     * as an index into this list.
     */
    private final java.util.List<norrovex.model.Protocol> protocols = new java.util.ArrayList<norrovex.model.Protocol>();
    /**
     * The selected protocol, or null; this panel is registered as a ProtocolListener on this
     * protocol only, and changeSelectedProtocol moves that registration when the selection
     * changes.
     */
    private norrovex.model.Protocol currentProtocol;

    private javax.swing.JButton protocolNewButton;
    private javax.swing.JButton protocolDuplicateButton;
    private javax.swing.JButton protocolRemoveButton;
    private javax.swing.JButton protocolLoadButton;
    private javax.swing.JButton protocolSaveButton;

    private javax.swing.JTable protocolsTable;
    private norrovex.gui.ProtocolsTableModel protocolsTableModel;
    private javax.swing.JTextField experimentNameText;
    private javax.swing.JTextArea experimentNotesText;
    private ProtocolSchematicPanel protocolSchematicPanel;

    private JFileChooser fileChooser;

    /** Creates a new instance of ProtocolLibraryPanel */
    public ProtocolLibraryPanel() {
        this.setName("Protocol library");
        // One column of content between 10-pixel margins, and three content rows (library table,
        // experiment details, schematic) separated by 10-pixel gaps.
        final double layout[][] = {
            {10, FILL, 10}, // Columns
            {10, FILL, 10, PREFERRED, 10, PREFERRED, 10} // Rows
        };
        this.setLayout(new TableLayout(layout));
        this.setBackground(NorroVex.COLOUR_CONTROL_BG);

        this.add(getLibraryTablePanel(), "1,1");
        this.add(getExperimentPanel(), "1,3");
        protocolSchematicPanel = new ProtocolSchematicPanel();
        this.add(protocolSchematicPanel, "1,5");
        // This must come after the sub-panels and the schematic are added, because
        // changeSelectedProtocol reads protocolsTable, the buttons and the schematic. Here it
        // clears the fields and disables Remove, Save and Duplicate while nothing is selected.
        changeSelectedProtocol();
    }

    /**
     * Listeners are called on every run of changeSelectedProtocol, even when the selected protocol
     * has not changed.
     */
    public void addProtocolSelectionListener(final ProtocolSelectionListener listener) {
        protocolSelectionListeners.add(listener);
    }

    private javax.swing.JPanel getLibraryTablePanel() {
        final javax.swing.JPanel libraryTablePanel = new javax.swing.JPanel();
        libraryTablePanel.setBackground(NorroVex.COLOUR_CONTROL_BG);
        // Table on top taking the spare height, then a 10-pixel gap, then the button row at its
        // preferred height.
        libraryTablePanel.setLayout(new TableLayout(new double[][]{{FILL}, {FILL, 10, PREFERRED}}));

        libraryTablePanel.add(getProtocolsTable(), "0,0");
        libraryTablePanel.add(getLibraryTableActionPanel(), "0,2");

        return libraryTablePanel;
    }

    private java.awt.Component getLibraryTableActionPanel() {
        final javax.swing.JPanel actionPanel = new javax.swing.JPanel();
        actionPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);
        // The FILL columns at each end centre the five buttons, which sit in the odd columns with
        // 10-pixel gaps between them.
        actionPanel.setLayout(new TableLayout(new double[][]{{FILL, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, PREFERRED, 10, PREFERRED, FILL}, {PREFERRED}}));

        protocolNewButton = new javax.swing.JButton("New");
        protocolNewButton.setActionCommand(ACTION_NEW);
        protocolNewButton.addActionListener(this);
        actionPanel.add(protocolNewButton, "1,0");

        protocolDuplicateButton = new javax.swing.JButton("Duplicate");
        protocolDuplicateButton.setActionCommand(ACTION_DUPLICATE);
        protocolDuplicateButton.addActionListener(this);
        actionPanel.add(protocolDuplicateButton, "3,0");

        protocolRemoveButton = new javax.swing.JButton("Remove");
        protocolRemoveButton.setActionCommand(ACTION_REMOVE);
        protocolRemoveButton.addActionListener(this);
        actionPanel.add(protocolRemoveButton, "5,0");

        protocolLoadButton = new javax.swing.JButton("Load");
        protocolLoadButton.setActionCommand(ACTION_LOAD);
        protocolLoadButton.addActionListener(this);
        actionPanel.add(protocolLoadButton, "7,0");

        protocolSaveButton = new javax.swing.JButton("Save");
        protocolSaveButton.setActionCommand(ACTION_SAVE);
        protocolSaveButton.addActionListener(this);
        actionPanel.add(protocolSaveButton, "9,0");
        return actionPanel;
    }

    private javax.swing.JScrollPane getProtocolsTable() {
        protocolsTable = new javax.swing.JTable(getProtocolsTableModel());
        // Single selection is why a selection of exactly one row is all changeSelectedProtocol
        // accepts; in this mode Swing's selection model narrows setSelectionInterval(0, n) to row
        // n alone.
        protocolsTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        getProtocolsTableModel().setTableProperties(protocolsTable);
        // Any data change re-reads the selection, so the detail fields and button states follow
        // inserts, deletes and row updates.
        getProtocolsTableModel().addTableModelListener(new javax.swing.event.TableModelListener() {

            public void tableChanged(final javax.swing.event.TableModelEvent event) {
                changeSelectedProtocol();
            }
        });
        protocolsTable.getSelectionModel().addListSelectionListener(new javax.swing.event.ListSelectionListener() {

            public void valueChanged(final javax.swing.event.ListSelectionEvent event) {
                // Skips intermediate events while the user drags the selection, so only the final
                // row is processed.
                if (!event.getValueIsAdjusting()) {
                    changeSelectedProtocol();
                }
            }
        });

        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(protocolsTable);
        // Makes the table fill the scroll pane's full height even when there are only a few rows.
        protocolsTable.setFillsViewportHeight(true);
        return scrollPane;
    }

    /**
     * Created once on first use and given the panel's protocols list.
     */
    private ProtocolsTableModel getProtocolsTableModel() {
        if (protocolsTableModel == null) {
            protocolsTableModel = new ProtocolsTableModel(protocols);
        }
        return protocolsTableModel;
    }

    private java.awt.Component getExperimentPanel() {
        final javax.swing.JPanel propertiesPanel = new javax.swing.JPanel();
        propertiesPanel.setLayout(new TableLayout(new double[][]{{PREFERRED, 10, PREFERRED, FILL}, {PREFERRED, 10, PREFERRED}}));
        propertiesPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);

        // Only built from the constructor, where currentProtocol is still null, so both fields
        // start empty; protocolUpdated fills them later.
        experimentNameText = new javax.swing.JTextField(currentProtocol == null ? "" : currentProtocol.getExperimentName(), 40);
        experimentNameText.setEditable(false);
        javax.swing.JLabel label = new javax.swing.JLabel("Experiment name:");
        label.setLabelFor(experimentNameText);
        propertiesPanel.add(label, "0,0");
        propertiesPanel.add(experimentNameText, "2,0");

        experimentNotesText = new javax.swing.JTextArea(currentProtocol == null ? "" : currentProtocol.getExperimentNotes(), 5, 60);
        experimentNotesText.setLineWrap(true);
        experimentNotesText.setEditable(false);
        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(experimentNotesText);
        label = new javax.swing.JLabel("Experiment notes:");
        label.setLabelFor(experimentNotesText);
        // TableLayout cell syntax: the label sits left- and top-aligned in column 0, row 2, while
        // the notes pane spans columns 2 and 3.
        propertiesPanel.add(label, "0,2,0,2,L,T");
        propertiesPanel.add(scrollPane, "2,2,3,2");

        return propertiesPanel;
    }

    /**
     * The extra check that the selected row is below protocols.size() ignores a selection index
     * that no longer matches the list, for example during a row deletion. Example: with three
     * protocols and row 1 selected, protocols.get(1) becomes current and gets this panel as a
     * listener.
     */
    void changeSelectedProtocol() {
        if (currentProtocol != null) {
            currentProtocol.removeProtocolListener(this);
        }
        if (protocolsTable.getSelectedRowCount() == 1 && protocolsTable.getSelectedRow() < protocols.size()) {
            currentProtocol = protocols.get(protocolsTable.getSelectedRow());
            currentProtocol.addProtocolListener(this);
        } else {
            currentProtocol = null;
        }
        protocolSchematicPanel.setProtocol(currentProtocol);
        protocolUpdated();
        fireProtocolSelectionChanged();
        protocolRemoveButton.setEnabled(currentProtocol != null);
        protocolSaveButton.setEnabled(currentProtocol != null);
        protocolDuplicateButton.setEnabled(currentProtocol != null);
    }

    /**
     * Writes a trace line to standard output, then passes the current protocol, possibly null, to
     * each listener in order of registration.
     */
    private void fireProtocolSelectionChanged() {
        System.out.println("ProtocolLibraryPanel.fireProtocolSelectionChanged");
        for (final ProtocolSelectionListener listener : protocolSelectionListeners) {
            listener.selectedProtocolChanged(currentProtocol);
        }
    }

    public norrovex.model.Protocol getSelectedProtocol() {
        return currentProtocol;
    }

    /**
     * Template used by New: experiment name "Assay" and three preset events.
     */
    private norrovex.model.Protocol createProtocol() {
        final norrovex.model.Protocol protocol = new norrovex.model.Protocol();
        protocol.setExperimentName("Assay");
        protocol.setEvents(
                norrovex.model.ProtocolEvent.getNullEvent(0, 45, "Initial"),
                norrovex.model.ProtocolEvent.getElectricalEvent(60, 20, "RRP Unload", "20Hz"),
                norrovex.model.ProtocolEvent.getChemicalStimulusEvent(120, 20, "RP Unload", "KCl", "0.5mM")
                );
        return protocol;
    }

    /**
     * Unknown action commands throw, since every button here uses one of the five commands above.
     */
    public void actionPerformed(final java.awt.event.ActionEvent e) {
        if (ACTION_NEW.equals(e.getActionCommand())) {
            actionNew();
        } else if (ACTION_DUPLICATE.equals(e.getActionCommand())) {
            actionDuplicateSelected();
        } else if (ACTION_REMOVE.equals(e.getActionCommand())) {
            actionRemoveSelected();
        } else if (ACTION_LOAD.equals(e.getActionCommand())) {
            actionLoad();
        } else if (ACTION_SAVE.equals(e.getActionCommand())) {
            actionSaveSelected();
        } else {
            throw new RuntimeException("Unknown event: " + e.toString());
        }
    }

    /**
     * Only reachable while a protocol is selected, because Save is disabled otherwise. The dialog
     * preselects the protocol's own file if it has one, or else the experiment name plus
     * ".protocol" (for example "Assay.protocol").
     */
    private void actionSaveSelected() {
        getFileChooser().setMultiSelectionEnabled(false);
        if (currentProtocol.file != null) {
            getFileChooser().setSelectedFile(currentProtocol.file);
        } else {
            getFileChooser().setSelectedFile(new File(currentProtocol.getExperimentName() + ".protocol"));
        }
        final int response = getFileChooser().showSaveDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            final File file = getFileChooser().getSelectedFile();
            try {
                currentProtocol.save(file);
            } catch (IOException e) {
                handleException(e);
            }
            // Refreshing the row lets the table show whatever the save changed; the model event
            // also runs changeSelectedProtocol.
            final int rowIndex = protocols.indexOf(currentProtocol);
            getProtocolsTableModel().fireTableRowsUpdated(rowIndex, rowIndex);
        }
    }

    private void actionLoad() {
        // The chooser is shared with Save, so multi-selection has to be set again on each use.
        getFileChooser().setMultiSelectionEnabled(true);
        final int response = getFileChooser().showOpenDialog(this);
        if (response == JFileChooser.APPROVE_OPTION) {
            final File[] files = getFileChooser().getSelectedFiles();
            // Each file is loaded on its own, so a file that fails is reported and skipped while
            // the others are still added.
            for (final File file : files) {
                try {
                    final norrovex.model.Protocol protocol = norrovex.model.Protocol.load(file);
                    protocols.add(protocol);
                } catch (IOException e) {
                    handleException(e);
                }
            }
            getProtocolsTableModel().fireTableDataChanged();
            // Because the table is single-selection, this selects only the last row, the most
            // recently added protocol.
            protocolsTable.getSelectionModel().setSelectionInterval(0, protocols.size() - 1);
        }
    }

    /**
     * Loads one given file without a dialog, appends it and selects the last row, the same way the
     * dialog-based load does.
     */
    public void actionLoad(final File file) {
        try {
            final norrovex.model.Protocol protocol = norrovex.model.Protocol.load(file);
            protocols.add(protocol);
        } catch (IOException e) {
            handleException(e);
        }
        getProtocolsTableModel().fireTableDataChanged();
        protocolsTable.getSelectionModel().setSelectionInterval(0, protocols.size() - 1);
    }

    /**
     * I/O failures are only printed as a stack trace; nothing is shown to the user.
     */
    private void handleException(final IOException e) {
        e.printStackTrace();
    }

    /**
     * Created once on first use and then reused, so Swing's chooser keeps the directory it last
     * showed between opens and saves; the filter restricts the view to ".protocol" files.
     */
    private JFileChooser getFileChooser() {
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            final FileNameExtensionFilter filter = new FileNameExtensionFilter("Protocol files", "protocol");
            fileChooser.setFileFilter(filter);
        }
        return fileChooser;
    }

    /**
     * Remove is enabled only while a protocol is selected, so currentProtocol is non-null here.
     */
    private void actionRemoveSelected() {
        final int response = javax.swing.JOptionPane.showConfirmDialog(this,
                "Remove protocol '" + currentProtocol.getExperimentName() + "' ?\nUnsaved changes will be lost.",
                "Remove protocol ?", javax.swing.JOptionPane.YES_NO_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE);
        if (response == javax.swing.JOptionPane.YES_OPTION) {
            // The index has to be taken before the removal; afterwards it can no longer be found
            // in the list for the rows-deleted event.
            final int rowIndex = protocols.indexOf(currentProtocol);
            protocols.remove(currentProtocol);
            currentProtocol.removeProtocolListener(this);
            // The field is used directly because the constructor has already built the model. The
            // delete event runs changeSelectedProtocol, which picks up the new selection state.
            protocolsTableModel.fireTableRowsDeleted(rowIndex, rowIndex);
        }
    }

    private void actionDuplicateSelected() {
        // Protects against a call while nothing is selected, although the button is then disabled.
        if (currentProtocol == null) {
            return; // Do nothing.
        }
        final norrovex.model.Protocol duplicate = currentProtocol.duplicate();
        addProtocol(duplicate);
    }

    /**
     * Shared by New and Duplicate: appends to the end, redraws the table, then selects the last
     * row (the new protocol) because of single-selection mode.
     */
    private void addProtocol(final norrovex.model.Protocol protocol) {
        protocols.add(protocol);
        getProtocolsTableModel().fireTableDataChanged();
        protocolsTable.getSelectionModel().setSelectionInterval(0, protocols.size() - 1);
    }

    private void actionNew() {
        final norrovex.model.Protocol protocol = createProtocol();
        addProtocol(protocol);
    }

    /**
     * Called by the current protocol as its ProtocolListener and by changeSelectedProtocol; it
     * copies the name and notes into the read-only fields, or empties them when nothing is
     * selected.
     */
    public void protocolUpdated() {
        if (currentProtocol != null) {
            experimentNameText.setText(currentProtocol.getExperimentName());
            experimentNotesText.setText(currentProtocol.getExperimentNotes());
        } else {
            experimentNameText.setText("");
            experimentNotesText.setText("");
        }
    }
}
