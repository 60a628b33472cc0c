/*
 * Declares one callback that receives the Protocol a selection has changed to.
 */
package norrovex.gui;

import norrovex.model.Protocol;

public interface ProtocolSelectionListener {
    void selectedProtocolChanged(Protocol p);
}
