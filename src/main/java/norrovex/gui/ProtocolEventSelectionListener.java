/*
 * Receives the protocol event that the user clicks in the timing panel.
 */
package norrovex.gui;

import norrovex.model.ProtocolEvent;

public interface ProtocolEventSelectionListener
{
	public void selectedProtocolEventChanged( ProtocolEvent protocolEvent );

}
