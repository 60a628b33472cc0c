/*
 * Shows a protocol's events in a single-selection table, with the selected event's timing edited
 * in a ProtocolEventTimingPanel below it and, when modification is allowed, New and Remove buttons
 * between them. setProtocol hands the protocol to both the table model and the timing panel. A
 * settled table selection is passed on to both through changeSelectedEvent, while the timing panel
 * reports its own event choices back through selectedProtocolEventChanged, which moves the table
 * selection. Row 0 is a sticky first event that cannot be removed, and its rate cells get a
 * separate popup offering only default or inferred values. The constructor must run before
 * setProtocol, since it builds the table, model and timing panel that setProtocol uses.
 */
package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.Rates;
import norrovex.model.Rates.RateValue;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ProtocolEventsPanel    extends JPanel  
                                    implements ProtocolEventSelectionListener {

    private static final long serialVersionUID = 1L;

    /**
     * F and P are shorthand for TableLayout's size constants: F gives a column or row the
     * remaining space, P sizes it to the component's preferred size.
     */
    private static final double F = TableLayout.FILL;
    private static final double P = TableLayout.PREFERRED;
    
    /**
     * Package-private so the inner popup menu classes and the mouse listener can map points to
     * rows and columns.
     */
    JTable eventsTable;
    private ProtocolEventsTableModel eventsTableModel;
    private JButton eventNewButton;
    private JButton eventRemoveButton;
    /**
     * Starts as an empty Protocol so getEventsTableModel, called while the constructor builds the
     * table, hands the model a non-null protocol before setProtocol runs.
     */
    Protocol protocol = new Protocol();
    private DefaultRateValueCellPopupMenu tableHeaderPopupMenu;
    private RateValueCellPopupMenu tableCellPopupMenu;
    /**
     * Fixed in the constructor; when false the New and Remove buttons are never created, so each
     * use of them is guarded by this flag.
     */
    private boolean allowModification;
    private ProtocolEventTimingPanel eventTimingPanel;
    /**
     * Re-entry guard for changeSelectedEvent, true only while that method is pushing the selected
     * event to the timing panel and model.
     */
    boolean changingProtocolEvent;
    
    public ProtocolEventsPanel(boolean allowModification) {
        this.allowModification = allowModification;
        
        setBackground(NorroVex.COLOUR_CONTROL_BG);
        
        // With modification allowed the rows are table (fill), 10px gap, button panel, 10px gap,
        // timing panel; "0,2" and "0,4" address column 0 of rows 2 and 4.
        if (allowModification) {
            double[][] sizeColumns = {
                {F},
                {F, 10, P, 10, P}
            };
            setLayout(new TableLayout(sizeColumns));
            
            add(getEventsTable(), "0,0");
            add(getEventSelectionActionPanel(), "0,2");
            add(getEventTimingPanel(), "0,4");
        }
        else {
            // The read-only layout drops the button row, so the timing panel moves up to row 2.
            double[][] sizeColumns = {
                {F},
                {F, 10, P}
            };
            setLayout(new TableLayout(sizeColumns));            
            
            add(getEventsTable(), "0,0");
            add(getEventTimingPanel(), "0,2");
        }
    }

    private ProtocolEventTimingPanel getEventTimingPanel() {
        // Created once and registered here, so event choices made in the timing panel come back
        // through selectedProtocolEventChanged.
        if (eventTimingPanel == null) {
            eventTimingPanel = new ProtocolEventTimingPanel();
            eventTimingPanel.addProtocolEventSelectionListener(this);
        }
        return eventTimingPanel;
    }

    
    /**
     * Requires the constructor to have run, since eventsTableModel and eventTimingPanel are built
     * there. The selection listener has already run when eventRemoveButton is set here, so it is
     * enabled only when a row after the sticky first one is selected.
     */
    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
        
        eventsTableModel.setProtocol(protocol);
        eventTimingPanel.setProtocol(protocol);
        
        // Ensure something is selected and therefore
        // rates are always visible
        if (protocol != null) {
            // In single-selection mode the selection model keeps only the second index, so this
            // selects row 0, the sticky first event; when the selection actually changes and
            // modification is allowed, the listener pushes that event to the timing panel and
            // model.
            eventsTable.getSelectionModel().setSelectionInterval(0, 0);
        }
        
        // Ensure correctly enabled - if allowed to modify.
        if (allowModification) {
            // A null protocol disables both buttons.
            eventNewButton.setEnabled(protocol != null);
            eventRemoveButton.setEnabled(protocol != null && eventsTable.getSelectedRow() > 0);
        }
    }

    private Component getEventSelectionActionPanel() {

        JPanel eventSelectionActionPanel = new JPanel();
        eventSelectionActionPanel.setBackground(NorroVex.COLOUR_CONTROL_BG);
        
        // The FILL columns on either side centre both buttons, with a 10px gap between them.
        // Column 1 holds New and column 3 holds Remove.
        double[][] sizeColumns = {
            {F, P, 10, P, F},
            {P}
        };
        eventSelectionActionPanel.setLayout(new TableLayout(sizeColumns));
        
        eventNewButton = new JButton("New");
        eventNewButton.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent event) {
                addNewEvent();
            }
        });
        eventSelectionActionPanel.add(eventNewButton, "1,0");
        
        eventRemoveButton = new JButton("Remove");
        eventRemoveButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                removeSelectedEvent();
            }
        });
        eventSelectionActionPanel.add(eventRemoveButton, "3,0");
        
        return eventSelectionActionPanel;
    }

    /**
     * removes the selected event. Only removes if > than the first
     * (non sticky!).
     */
    void removeSelectedEvent() {
        // getSelectedRow returns -1 with no selection, so the test below ignores both that case
        // and the sticky row 0.
        int selectedRow = eventsTable.getSelectedRow();
        if (selectedRow > 0) {
            eventsTableModel.removeEvent(selectedRow);
            // Clamps the new selection to the last remaining row: with rows 0 to 3 and row 3
            // removed, max is 2 and row 2 is selected; removing row 1 of rows 0 to 2 leaves max 1,
            // so row 1, the event that followed, is selected.
            int max = eventsTableModel.getRowCount()-1;
            eventsTable.getSelectionModel().setSelectionInterval(0, Math.min(selectedRow, max));
        }
    }

    void addNewEvent() {
        // The model creates the event; selecting its row afterwards runs the selection listener,
        // which updates the timing panel and the Remove button.
        ProtocolEvent newEvent = eventsTableModel.addNewEvent();
        selectedProtocolEventChanged(newEvent);
    }

    /**
     * <p>Builds the "edit events" table on the left of the panel.</p>
     * 
     * <p>Sets the following properties:</p>
     * <ul>
     * <li>selection mode (single only) {@link JTable#setSelectionMode(int)}.</li> 
     * <li>cell selection enabled, table properties set by {@link ProtocolEventsTableModel}.</li>
     * <li>when modification is allowed, listens to selection changes and shows popup menus;
     * otherwise the table is disabled.</li>
     * </ul>
     * 
     * 
     * @return a JScrollPane containing the JTable object 
     */
    private JScrollPane getEventsTable() {
        // getEventsTableModel creates the model on first use, so it exists before the table is
        // built and before setProtocol is called.
        eventsTable = new JTable(getEventsTableModel());
        eventsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Cell selection is on, but the listener below sits on the row selection model, so only a
        // change of row reaches changeSelectedEvent.
        eventsTable.setCellSelectionEnabled(true);
        getEventsTableModel().setTableProperties(eventsTable);
        
        if (allowModification) {
            eventsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                
                
                public void valueChanged(ListSelectionEvent event) {
                    // Skips intermediate events while the user is still dragging, so the timing
                    // panel is updated once per settled selection.
                    if (!event.getValueIsAdjusting()) {
                        changeSelectedEvent();
                    }
                }
            });
            eventsTable.addMouseListener(new MouseAdapter() {
                
                @Override
                public void mousePressed(MouseEvent e) {
                    // A popup click on an unselected cell first moves the selection there, so the
                    // menu acts on the event whose timing is shown; points outside any cell give
                    // -1 and are ignored.
                    if (e.isPopupTrigger()) {
                        int row = eventsTable.rowAtPoint(e.getPoint());
                        int column = eventsTable.columnAtPoint(e.getPoint());
                        if (row > -1 && column > -1) {
                            if (!eventsTable.isCellSelected(row, column)) {
                                eventsTable.changeSelection(row, column, false, false);
                            }   
                            showTableCellPopupMenu(e.getPoint());
                        }
                    }
                }
            });
        } else {
            // A disabled table ignores mouse input, so in read-only mode the selection changes
            // only from code such as setProtocol and selectedProtocolEventChanged.
            eventsTable.setEnabled(false);
        }
        
        JScrollPane scrollPane = new JScrollPane(eventsTable);
        // Lets the table stretch to the full scroll pane height even when it has few rows.
        eventsTable.setFillsViewportHeight(true);
        
        return scrollPane;
    }

    void showTableCellPopupMenu(Point point) {
        int popupMenuRow = eventsTable.rowAtPoint(point);
        int popupMenuColumn = eventsTable.columnAtPoint(point);
        // Only rate columns get a menu: row 0 gets the default-value menu and every other row the
        // fixed/inherited/inferred menu, each created on first use.
        if (ProtocolEventsTableModel.isRateColumn(popupMenuColumn)) {
            if (popupMenuRow == 0) {
                getTableHeaderPopupMenu().show(eventsTable, point.x, point.y);
            }
            else {
                getTableCellPopupMenu().show(eventsTable, point.x, point.y);
            }
       }
    }

    private JPopupMenu getTableHeaderPopupMenu() {
        if (tableHeaderPopupMenu == null) {
            tableHeaderPopupMenu  = new DefaultRateValueCellPopupMenu();
        }
        return tableHeaderPopupMenu;
    }
    
    private JPopupMenu getTableCellPopupMenu() {
        if (tableCellPopupMenu == null) {
            tableCellPopupMenu  = new RateValueCellPopupMenu();
        }
        return tableCellPopupMenu;
    }

    void changeSelectedEvent() {
        // If a call below leads back here through the selection listener, the nested call only
        // prints and returns instead of recursing.
        if (changingProtocolEvent) {
            System.out.println("ProtocolEventsPanel.changeSelectedEvent nested");
        } else {
            changingProtocolEvent = true;
            try {
                int selectedRow = eventsTable.getSelectedRow();
                if (allowModification) {
                    // Ensure the remove button is only enabled when we are not at the very 
                    // first protocol event, i.e. where we have the sticky entry
                    eventRemoveButton.setEnabled(selectedRow > 0);
                }

                System.out.println("ProtocolEventsPanel.changeSelectedEvent");
                // The same event goes first to the timing panel and then to the table model.
                ProtocolEvent event = getEventsTableModel().getProtocolEvent(selectedRow); 
                getEventTimingPanel().setProtocolEvent(event);
                getEventsTableModel().setProtocolEvent(event);
            }
            finally {
                // The finally block clears the flag even if a setter throws, so later selection
                // changes are still handled.
                changingProtocolEvent = false;
            }
        }
    }

    /**
     * @return the eventsTableModel - only accesses the active protocol.
     */
    ProtocolEventsTableModel getEventsTableModel() {
        // Lazy creation lets the constructor's getEventsTable call build the model; it receives
        // the current protocol field, which is the empty Protocol at that point.
        if (eventsTableModel == null) {
            eventsTableModel = new ProtocolEventsTableModel();  
            eventsTableModel.setProtocol(protocol);
        }
        return eventsTableModel;
    }
        
    /* (non-Javadoc)
     * @see norrovex.gui.ProtocolEventSelectionListener#selectedProtocolEventChanged(norrovex.model.ProtocolEvent)
     */
    public void selectedProtocolEventChanged(ProtocolEvent protocolEvent) {
        System.out.println("ProtocolEventsPanel.selectedProtocolEventChanged");
        // A result of -1 leaves the selection unchanged; otherwise single-selection mode makes
        // setSelectionInterval(0, eventIndex) select just eventIndex, which fires the table's
        // selection listener when modification is allowed.
        int eventIndex = eventsTableModel.getEventRow(protocolEvent);
        if (eventIndex > -1) {
            eventsTable.getSelectionModel().setSelectionInterval(0, eventIndex);
        }
    }

    /**
     * Popup for rate cells in rows after the first; it records the clicked cell in row and column
     * when shown, and actionPerformed later rewrites that same cell.
     */
    class RateValueCellPopupMenu extends JPopupMenu implements ActionListener {
        
        private static final long serialVersionUID = 1L;
        
        JRadioButtonMenuItem fixedMenuItem;
        JRadioButtonMenuItem inheritedMenuItem;
        JRadioButtonMenuItem inferredMenuItem;
        int row;
        int column;
        
        public RateValueCellPopupMenu() {
            fixedMenuItem = new JRadioButtonMenuItem("Set fixed value");
            fixedMenuItem.addActionListener(this);
            inheritedMenuItem = new JRadioButtonMenuItem("Set inherited");
            inheritedMenuItem.addActionListener(this);
            inferredMenuItem = new JRadioButtonMenuItem("Set inferred");
            inferredMenuItem.addActionListener(this);
            
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(fixedMenuItem);
            buttonGroup.add(inheritedMenuItem);
            buttonGroup.add(inferredMenuItem);
            
            add(fixedMenuItem);
            add(inheritedMenuItem);
            add(inferredMenuItem);
        }

        @Override
        public void show(Component invoker, int x, int y) {
            Point point = new Point(x, y);
            // The invoker is eventsTable, so x and y are table coordinates and map straight to the
            // clicked cell.
            row = eventsTable.rowAtPoint(point);
            column = eventsTable.columnAtPoint(point);
            Rates.RateValue currentRateValue = 
                (RateValue) getEventsTableModel().getValueAt(row, column);
            // Ticks the radio item matching the cell's current type, and the ButtonGroup unticks
            // the others; any other type leaves the previous tick in place.
            switch (currentRateValue.type) {
                case FIXED:
                    fixedMenuItem.setSelected(true);
                    break;
                case INHERITED:
                    inheritedMenuItem.setSelected(true);
                    break;
                case INFERRED:
                    inferredMenuItem.setSelected(true);
                    break;
                default:
                    break;
            }
            super.show(invoker, x, y);
        }
        
        public void actionPerformed(ActionEvent e) {
            // Work out the newly selected value
            Rates.RateValue currentRateValue = 
                (RateValue) getEventsTableModel().getValueAt(row, column);
            Rates.RateValue newRateValue;
            // Fixed keeps the cell's current number, inherited swaps in the shared INHERITED_RATE
            // constant, and inferred keeps the number under the INFERRED type; any source other
            // than the first two items is treated as inferred.
            if      (e.getSource() == fixedMenuItem) {
                newRateValue = new RateValue(currentRateValue.value);
            }
            else if (e.getSource() == inheritedMenuItem) {
                newRateValue = RateValue.INHERITED_RATE;
            }
            else {
                newRateValue = new RateValue(RateValue.Type.INFERRED, currentRateValue.value);
            }
            ProtocolEventsPanel.this.getEventsTableModel().setValueAt(
                    newRateValue,
                    row, column);
            // Repaints the whole table after the model change so the edited cell is redrawn with
            // its new type.
            ProtocolEventsPanel.this.eventsTable.repaint();
        }
    }

    /**
     * Popup menu for the rate cells of the first (default) event row.
     * <p>Offers a reset to the default (fixed) value or switching to an
     * inferred value; any other rate value type is unexpected.</p>
     * 
     */

    class DefaultRateValueCellPopupMenu extends JPopupMenu implements ActionListener {
        
        private static final long serialVersionUID = 1L;
        
        JRadioButtonMenuItem defaultMenuItem;
        JRadioButtonMenuItem inferredMenuItem;
        int row;
        int column;
        
        public DefaultRateValueCellPopupMenu() {
            defaultMenuItem = new JRadioButtonMenuItem("Reset to default");
            defaultMenuItem.addActionListener(this);
            inferredMenuItem = new JRadioButtonMenuItem("Set inferred");
            inferredMenuItem.addActionListener(this);
            
            ButtonGroup buttonGroup = new ButtonGroup();
            buttonGroup.add(defaultMenuItem);
            buttonGroup.add(inferredMenuItem);
            
            add(defaultMenuItem);
            add(inferredMenuItem);
        }

        @Override
        public void show(Component invoker, int x, int y) {
            Point point = new Point(x, y);
            row = eventsTable.rowAtPoint(point);
            column = eventsTable.columnAtPoint(point);
            Rates.RateValue currentRateValue = 
                (RateValue) getEventsTableModel().getValueAt(row, column);
            // Header cells are expected to be only FIXED or INFERRED; any other type throws before
            // the menu is shown.
            switch (currentRateValue.type) {
                case FIXED:
                    defaultMenuItem.setSelected(true);
                    break;
                case INFERRED:
                    inferredMenuItem.setSelected(true);
                    break;
                default:
                    throw new RuntimeException("Unexpected rate value type");
            }
            super.show(invoker, x, y);
        }
        
        public void actionPerformed(ActionEvent e) {
            // Work out the newly selected value
            Rates.RateValue newRateValue;
            if      (e.getSource() == defaultMenuItem) {
                // Reset uses the same one-argument constructor the other menu uses for fixed
                // values, but with 0, so the cell's previous number is dropped, whereas inferred
                // keeps it.
                newRateValue = new RateValue(0);
            }
            else {
                Rates.RateValue currentRateValue = 
                    (RateValue) getEventsTableModel().getValueAt(row, column);
                newRateValue = new RateValue(RateValue.Type.INFERRED, currentRateValue.value);
            }
            ProtocolEventsPanel.this.getEventsTableModel().setValueAt(
                    newRateValue,
                    row, column);
            ProtocolEventsPanel.this.eventsTable.repaint();
        }
    }
}
