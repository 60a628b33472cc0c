/*
 * Draws a protocol's events as horizontal bars on a time axis and reports which bar the user
 * clicks. The bar rectangles are recomputed from the current width and the protocol's time span on
 * every paint and every click, so they follow resizing and protocol changes. As a protocol
 * listener, the panel repaints on each update. A click only notifies the selection listeners; the
 * red highlight changes only through setProtocolEvent.
 */
package norrovex.gui;

import norrovex.model.Protocol;
import norrovex.model.ProtocolEvent;
import norrovex.model.ProtocolListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class ProtocolEventTimingPanel 
extends JPanel
implements ProtocolListener
{

	private static final long serialVersionUID = 1L;

	private final List<ProtocolEventSelectionListener> protocolEventSelectionListeners = new ArrayList<>();

	Protocol protocol = new Protocol();

	private ProtocolEvent selectedProtocolEvent;
	
	/**
	 * Valid only right after calculateEventBars, which clears and refills it.
	 */
	private Map<ProtocolEvent, Rectangle> eventBars = new HashMap<>();

	public ProtocolEventTimingPanel() 
	{
		addMouseListener( new MouseAdapter()
		{
			
			@Override
			public void mouseClicked(MouseEvent e) 
			{
				ProtocolEvent clickedEvent = getProtocolEventFromClick( e.getPoint() );
				if ( clickedEvent != null )
				{
					fireSelectedProtocolEventChanged(  clickedEvent );
				}
				
			}
		});
		
		Dimension minimumSize = new Dimension( 60, 120 );
		this.setMinimumSize( minimumSize );
		this.setPreferredSize( minimumSize );
		this.setSize( minimumSize );


	}
	
	protected ProtocolEvent getProtocolEventFromClick(Point point)
	{
		calculateEventBars();
		ProtocolEvent selectedEvent = null;
		if ( protocol == null )
		{
			return selectedEvent;
		}
		// Keeps the last bar that contains the point and stops at the first bar that starts right
		// of the click, which assumes the events are ordered by start time.
		for( ProtocolEvent event : protocol.events )
		{
			Rectangle eventBar = eventBars.get( event );
			if ( eventBar.contains( point ) )
			{
				selectedEvent = event;
			}
			if ( eventBar.x > point.x )
			{
				break;
			}
		}
		return selectedEvent;
	}

	public void setProtocol( Protocol protocol )
	{
		// The listener registration moves from the old protocol to the new one, so a replaced
		// protocol no longer triggers repaints, and the old selection is dropped.
		if ( this.protocol != null )
		{
			this.protocol.removeProtocolListener( this );
		}
		
		this.protocol = protocol;
		selectedProtocolEvent = null;

		if ( this.protocol != null )
		{
			this.protocol.addProtocolListener( this );
		}

		repaint();
	}

	@Override
	public void paint( Graphics g )
	{
		super.paint( g );
		Graphics2D g2 = (Graphics2D)g;
		
		g2.setColor( Color.WHITE );
		g2.fillRect( 0,  0,  getWidth(),  getHeight() );
		g2.setColor(  Color.BLACK );
		g2.drawRect( 0,  0,  getWidth() - 1,  getHeight() - 1 );
		
		if ( protocol == null )
		{
			return;
		}
		
		calculateEventBars();
		
		for( ProtocolEvent event : protocol.events )
		{
			Rectangle rectangle = eventBars.get( event );
			// Compared by reference, so only the exact object passed to setProtocolEvent is drawn
			// red.
			g2.setColor( event == selectedProtocolEvent ? Color.RED : Color.GRAY );
			g2.fill( rectangle );
			g2.setColor(  Color.BLACK );
			g2.draw( rectangle );
		}
	}

	private void calculateEventBars()
	{
		eventBars.clear();
		
		if ( protocol == null )
		{
			return;
		}
		
		// Twenty-pixel margins on each side, and scale is pixels per time unit: a width of 440
		// with times 0 to 100 gives 400 / 100 = 4, so an event starting at 25 and lasting 10 gets
		// x = 20 + 100 = 120 and width 40.
		int availableWidth = getWidth() - 40;
		double startTime = protocol.getStartTime();
		double endTime = protocol.getEndTime();
		double totalTimeLength = endTime - startTime;
		double scale = availableWidth / totalTimeLength;
		
		for( ProtocolEvent event : protocol.events )
		{
			// Each bar is placed by its offset from the protocol start time, so the first event
			// starts at the left margin even when the protocol starts before 0.
			int x = 20 + (int)((event.getStartTime() - startTime) * scale);
			int y = 20;
			int width = (int)(event.getDuration() * scale);
			int height = 20;
			Rectangle rectangle = new Rectangle( x, y, width, height );
			eventBars.put( event, rectangle );
		}
	}

	public void addProtocolEventSelectionListener(
			ProtocolEventSelectionListener listener )
	{
		protocolEventSelectionListeners.add( listener );
	}

	public void setProtocolEvent( ProtocolEvent protocolEvent )
	{
		System.out.println( "ProtocolEventTimingPanel.setProtocolEvent" );
		this.selectedProtocolEvent = protocolEvent;
		repaint();
	}

	void fireSelectedProtocolEventChanged( ProtocolEvent event )
	{
		System.out.println( "ProtocolEventTimingPanel.fireSelectedProtocolEventChanged");
		for ( ProtocolEventSelectionListener listener : protocolEventSelectionListeners )
		{
			listener.selectedProtocolEventChanged( event );
		}
	}

	@Override
	public void protocolUpdated() 
	{
		System.out.println( "ProtocolEventTimingPanel.protocolUpdated");
		repaint();
	}
}
