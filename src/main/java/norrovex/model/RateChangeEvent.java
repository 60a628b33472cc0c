package norrovex.model;

import java.util.List;

/**
 * Represents a change to rates applied by 1 or more ProtocolEvents, or no
 * ProtocolEvents if it's the default rate set for the protocol.
 */
public class RateChangeEvent {
	public final double time;
	/**
	 * Holds the rates after applying the source ProtocolEvents.
	 */
	public final Rates rates;
	/**
	 * Holds the ProtocolEvents that were used to determine the rates from the
	 * prior rates of the protocol. This may contain 0 events if it is the
	 * default rate set for the protocol.
	 */
	public final List<ProtocolEvent> sourceEvents;

	/**
	 * The list is stored without copying, so later changes to it alter this event's equality and
	 * hash; rates are computed once here and never refreshed.
	 */
	public RateChangeEvent(double time, List<ProtocolEvent> sourceEvents, Rates defaultRates) {
		this.time = time;
		this.sourceEvents = sourceEvents;
		rates = flattenRateInheritance(defaultRates);
	}

	/**
	 * Starts from a copy of the defaults so the caller's Rates is never modified; an index left
	 * INHERITED by every event keeps the default value.
	 */
	private Rates flattenRateInheritance(Rates defaultRates) {
		Rates result = defaultRates.clone();

		if (sourceEvents.size() == 0) {
			// This is the base rate for the field stimulus protocol, no
			// changes.
			return result;
		}

		// If several events specify a value for the same rate, the first
		// event in the list that does so wins.
		for (int i = 0; i < Rates.VALUES_LENGTH; i++) {
			for (ProtocolEvent event : sourceEvents) {
				if (event.getRates().values[i].type != Rates.RateValue.Type.INHERITED) {
					result.values[i] = event.getRates().values[i];
					break;
				}
			}
		}

		// The remaining attributes are copied from the first source event.
		Rates sourceRates = sourceEvents.get(0).getRates();
		result.tagging = sourceRates.tagging;
		result.acidPulsePresent = sourceRates.acidPulsePresent;
		result.ammoniaPulsePresent = sourceRates.ammoniaPulsePresent;
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((rates == null) ? 0 : rates.hashCode());
		result = prime * result + ((sourceEvents == null) ? 0 : sourceEvents.hashCode());
		long temp;
		temp = Double.doubleToLongBits(time);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RateChangeEvent other = (RateChangeEvent) obj;
		if (rates == null) {
			if (other.rates != null)
				return false;
		} else if (!rates.equals(other.rates))
			return false;
		if (sourceEvents == null) {
			if (other.sourceEvents != null)
				return false;
		} else if (!sourceEvents.equals(other.sourceEvents))
			return false;
		if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// An empty source list prints as BASE; otherwise only the first event's description is
		// shown.
		return time + " : " + (sourceEvents.size() == 0 ? "BASE" : sourceEvents.get(0).getDescription()) + "="
				+ rates;
	}
}
