/*
 * Edits a protocol's experiment name and notes above an events panel that shows the same protocol,
 * and saves the protocol as CSV. Edits go straight into the protocol, trimmed and only when they
 * differ from what it holds: the name on Enter or focus loss, and the notes on each document
 * change and on focus loss. setProtocol swaps the protocol that the fields, the events panel and
 * Save all use, and enables them only when a protocol is set.
 */
package norrovex.gui;

import au.com.bytecode.opencsv.CSVWriter;

import norrovex.model.Protocol;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ProtocolEditPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final double F = TableLayoutConstants.FILL;
	private static final double P = TableLayoutConstants.PREFERRED;

	JTextField experimentNameText;
	JTextArea experimentNotesText;
	JLabel experimentNameLabel;
	JLabel experimentNotesLabel;
	JButton saveButton;

	/**
	 * Starts as an empty protocol because getExperimentPanel reads its name and notes while the
	 * constructor builds the fields, and field initializers run before the constructor body.
	 */
	Protocol protocol = new Protocol();

	private ProtocolEventsPanel protocolEventsPanel;

	public ProtocolEditPanel() {
		setName("Protocol");
		// Ten-pixel margins around a single column: the experiment panel takes its preferred
		// height in row 1, and the events panel fills the remaining height in row 3.
		setLayout(
				new TableLayout(
						new double[][] {
								{ 10, F, 10 }, // Columns
								{ 10, P, 10, F, 10 } }));
		setBackground( NorroVex.COLOUR_CONTROL_BG );

		add( getExperimentPanel(), "1,1" );
		add( getProtocolEventsPanel(), "1,3" );
	}

	/**
	 * Null is accepted: the fields are cleared and the name, notes, labels and Save disabled, so
	 * the update and save methods have nothing to write to.
	 */
	public void setProtocol( Protocol protocol )
	{
		// detached while the fields are filled in, so their listeners don't write into the protocol
		this.protocol = null;

		getProtocolEventsPanel().setProtocol( protocol );

		if ( protocol != null )
		{
			experimentNameText.setText( protocol.getExperimentName() );
			experimentNotesText.setText( protocol.getExperimentNotes() );
		} else
		{
			experimentNameText.setText( "" );
			experimentNotesText.setText( "" );
		}
		this.protocol = protocol;

		experimentNameText.setEnabled( protocol != null );
		experimentNotesText.setEnabled( protocol != null );
		experimentNameLabel.setEnabled( protocol != null );
		experimentNotesLabel.setEnabled( protocol != null );
		saveButton.setEnabled( protocol != null );
	}
	
	private ProtocolEventsPanel getProtocolEventsPanel() 
	{
		if ( protocolEventsPanel == null )
		{
			protocolEventsPanel = new ProtocolEventsPanel( true );
		}
		return protocolEventsPanel;
	}

	private Component getExperimentPanel()
	{
		JPanel experimentPanel = new JPanel();
		// The filling column 4 pushes Save in column 5 to the right edge, and the notes scroll
		// pane spans columns 2 to 5 below the name.
		experimentPanel
				.setLayout( new TableLayout( new double[][] {
						{ P, 10, P, 10, F, P }, // Columns
						{ P, 10, P } } ) );
		experimentPanel.setBackground( NorroVex.COLOUR_CONTROL_BG );

		experimentNameText = new JTextField( protocol.getExperimentName(), 40 );
		experimentNameText.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed( ActionEvent e )
			{
				updateExperimentNameText();
			}

		} );

		experimentNameText.addFocusListener( new FocusListener()
		{

			@Override
			public void focusLost( FocusEvent e )
			{
				updateExperimentNameText();
			}

			@Override
			public void focusGained( FocusEvent e )
			{
			}
		} );

		experimentNameLabel = new JLabel( "Experiment name:" );
		experimentNameLabel.setLabelFor( experimentNameText );
		experimentPanel.add( experimentNameLabel, "0,0" );
		experimentPanel.add( experimentNameText, "2,0" );

		experimentNotesText = new JTextArea( protocol.getExperimentNotes(), 5, 60 );
		experimentNotesText.setLineWrap( true );

		experimentNotesText.getDocument().addDocumentListener( new DocumentListener()
		{

			@Override
			public void removeUpdate( DocumentEvent e )
			{
				updateExperimentNotesText();

			}

			@Override
			public void insertUpdate( DocumentEvent e )
			{
				updateExperimentNotesText();

			}

			@Override
			public void changedUpdate( DocumentEvent e )
			{
				updateExperimentNotesText();

			}
		} );

		experimentNotesText.addFocusListener( new FocusListener()
		{

			@Override
			public void focusLost( FocusEvent e )
			{
				updateExperimentNotesText();
			}

			@Override
			public void focusGained( FocusEvent e )
			{
			}
		} );

		JScrollPane scrollPane = new JScrollPane( experimentNotesText );
		experimentNotesLabel = new JLabel( "Experiment notes:" );
		experimentNotesLabel.setLabelFor( experimentNotesText );
		// L,T pins the label to the top left of its cell, so it stays beside the first line of the
		// taller notes area.
		experimentPanel.add( experimentNotesLabel, "0,2,0,2,L,T" );
		experimentPanel.add( scrollPane, "2,2,5,2" );

		saveButton = new JButton( "Save" );
		saveButton.addActionListener( new ActionListener()
		{

			@Override
			public void actionPerformed( ActionEvent e )
			{
				try
				{
					save();
				} catch ( IOException e1 )
				{
					// actionPerformed cannot declare IOException, so save's failure is rethrown
					// unchecked on the event thread.
					throw new RuntimeException( e1 );
				}
			}

		} );

		experimentPanel.add( saveButton, "5,0" );

		return experimentPanel;
	}

	void save() throws IOException
	{
		JFileChooser fileChooser = new JFileChooser();

		// The protocol's own file is offered when it has one; otherwise the chooser offers the
		// name with .protocol appended, so the name Run1 gives Run1.protocol.
		if ( protocol.file != null )
		{
			fileChooser.setSelectedFile( protocol.file );
		} else
		{
			fileChooser.setSelectedFile( new File(
					protocol.getExperimentName() + ".protocol" ) );
		}

		// Show the dialog ; wait until the user does a selection
		int returnVal = fileChooser.showSaveDialog( this );

		// If the dialog is cancelled or closed, nothing is written.
		if ( returnVal == JFileChooser.APPROVE_OPTION )
		{
			File file = fileChooser.getSelectedFile();

			CSVWriter writer = new CSVWriter( new FileWriter( file ) );
			// The writer is closed in finally, so the file is released even when writeAll throws;
			// the exception still propagates.
			try
			{
				writer.writeAll( protocol.exportData() );
			} finally
			{
				writer.close();
			}
		}

	}

	void updateExperimentNameText()
	{
		// The comparison uses the trimmed text, so adding only surrounding spaces never triggers a
		// set; the field keeps showing them, and typing "Run1 " stores "Run1".
		if ( protocol != null
				&& !protocol.getExperimentName().equals(
						experimentNameText.getText().trim() ) )
		{
			protocol.setExperimentName( experimentNameText.getText().trim() );
		}
	}

	void updateExperimentNotesText()
	{
		// This uses the same trimmed check as the name, and it runs on each keystroke, so typing
		// only leading or trailing spaces never calls setExperimentNotes.
		if ( protocol != null
				&& !protocol.getExperimentNotes().equals(
						experimentNotesText.getText().trim() ) )
		{
			protocol.setExperimentNotes( experimentNotesText.getText().trim() );
		}
	}
}
