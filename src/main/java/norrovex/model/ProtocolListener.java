package norrovex.model;

/**
 * Implementations are notified after the change has already been applied.
 */
public interface ProtocolListener {
	/**
	 * Notify a registered listener that the current protocol has been modified.
	 */
	void protocolUpdated();
}
