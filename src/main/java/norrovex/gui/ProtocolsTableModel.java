/*
 * Presents a list of Protocol objects as a two-column Swing table: experiment name and file. The
 * model reads the caller's list directly, so row count and cell values reflect its state at each
 * call. For the file column, getValueAt returns the whole Protocol, which lets the renderer
 * installed by setTableProperties read both its modified flag and its file. setTableProperties
 * must be called on a table that uses this model to get the header names and that renderer.
 */
package norrovex.gui;

import norrovex.model.Protocol;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Model for rendering the {@link List} of {@link Protocol}s.
 */
public class ProtocolsTableModel extends AbstractTableModel{

    private static final long serialVersionUID = 1L;

    private static final int COLINDEX_EXP_NAME = 0;
    private static final int COLINDEX_FILENAME = 1;

    private static final String[] COLUMN_NAMES = { "Experiment name", "File" };

    static final Color COLOUR_SAVED_BG = new Color(0xCCFFDD);
    static final Color COLOUR_UNSAVED_BG = new Color(0xFFCCDD);
    static final Color COLOUR_SELECTED_BG = new Color(0xDDDDFF);

    /**
     * List of the {@link Protocol}s shown in this model.
     */
    private final List<Protocol> protocols;

    /**
     * The list is kept by reference, not copied; this class fires no table events when it changes.
     */
    public ProtocolsTableModel(List<Protocol> protocols) {
        super();
        this.protocols = protocols;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public int getRowCount() {
        return protocols.size();
    }

    @Override
    public Object getValueAt(int row, int col) {
        switch(col) {
        case COLINDEX_EXP_NAME:
            return protocols.get(row).getExperimentName();
        case COLINDEX_FILENAME:
            // The Protocol itself is returned, not a string, so the file renderer can colour the
            // cell by save state; any other column index yields null.
            return protocols.get(row);
        default:
            return null;
        }
    }

    public void setTableProperties(JTable protocolsTable) {
        for (int i=0; i<COLUMN_NAMES.length; i++) {
            protocolsTable.getColumnModel().getColumn(i).setHeaderValue(COLUMN_NAMES[i]);
        }

        final TableCellRenderer fileRenderer = new TableCellRenderer() {

            // One label is reused for every cell, so each call must reset both its background and
            // its text.
            private JLabel label = new JLabel();

            {
                label.setOpaque(true);
                label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            }

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object protocol, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                if (isSelected) {
                    label.setBackground(COLOUR_SELECTED_BG);
                } else {
                    label.setBackground(
                            ((Protocol) protocol).modified ? COLOUR_UNSAVED_BG : COLOUR_SAVED_BG);
                }
                // A protocol without a file shows an empty cell instead of calling getName on
                // null.
                if (((Protocol) protocol).file == null) {
                    label.setText("");
                } else {
                    label.setText(((Protocol) protocol).file.getName());
                }
                return label;
            }
        };
        protocolsTable.getColumnModel().getColumn(COLINDEX_FILENAME).setCellRenderer(fileRenderer);
    }
}
