/*
 * Holds one timed protocol entry: a start time and a duration, a stimulus type with its
 * type-specific strings (frequency for ELECTRICAL, chemical and concentration for the chemical
 * types), a description, and its own Rates. The static factories build each type with a new empty
 * Rates. exportData writes a fixed-position CSV row that importData reads back. importData accepts
 * only 20-cell rows, so a row round-trips only when Rates exports 13 values. clone, equals and
 * hashCode cover every field, with the doubles compared by bit pattern.
 */
package norrovex.model;

import java.util.Arrays;

/**
 * A protocol event associating a stimulus with a time and duration, and some relevant rates and other Model parameters.
 */
public class ProtocolEvent implements Cloneable {
	/**
	 * Package-private so Protocol can read startTime and duration directly; an event's end is
	 * startTime + duration.
	 */
	double startTime;
	double duration;
	EventType type;
	/**
	 * Only the fields matching the type are meaningful, and importData leaves the others null.
	 */
	String frequency;
	String chemical;
	String concentration;
	String description;
	Rates rates;

	/**
	 * Each factory creates its own Rates, so no two events share a rates object.
	 */
	public static ProtocolEvent getNullEvent(final double startTime, final double duration, final String description) {
		return new ProtocolEvent(startTime, duration, description, EventType.NONE, null, null, null, new Rates());
	}

	public static ProtocolEvent getChemicalStimulusEvent(final double startTime, final double duration, final String description, final String chemical,
			final String concentration) {
		return new ProtocolEvent(startTime, duration, description, EventType.CHEMICAL_STIMULUS, null, chemical, concentration, new Rates());
	}

	public static ProtocolEvent getChemicalModifierEvent(final double startTime, final double duration, final String description, final String chemical,
			final String concentration) {
		return new ProtocolEvent(startTime, duration, description, EventType.CHEMICAL_MODIFIER, null, chemical, concentration, new Rates());
	}

	public static ProtocolEvent getElectricalEvent(final double startTime, final double duration, final String description, final String frequency) {
		return new ProtocolEvent(startTime, duration, description, EventType.ELECTRICAL, frequency, null, null, new Rates());
	}

	/**
	 * No argument is validated; rates must be non-null before exportData or clone is called,
	 * because both dereference it.
	 */
	public ProtocolEvent(final double startTime, final double duration, final String description, final EventType type, final String frequency,
			final String chemical, final String concentration, final Rates rates) {
		this.startTime = startTime;
		this.duration = duration;
		this.type = type;
		this.frequency = frequency;
		this.chemical = chemical;
		this.concentration = concentration;
		this.description = description;
		this.rates = rates;
	}

	public Rates getRates() {
		return rates;
	}

	public void setRates(final Rates rates) {
		this.rates = rates;
	}

	public void setStartTime(final double startTime) {
		this.startTime = startTime;
	}

	public void setDuration(final double duration) {
		this.duration = duration;
	}

	public double getStartTime() {
		return startTime;
	}

	public double getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		// Uses EventType.toString, the readable label, so an ELECTRICAL event with frequency "10"
		// prints "Electrical stimulus (10)"; a null type throws here.
		switch (type) {
			case ELECTRICAL:
				return type + " (" + frequency + ")";
			case CHEMICAL_STIMULUS:
			case CHEMICAL_MODIFIER:
				return type + " (" + chemical + ", " + concentration + ")";
			default:
				return type.toString();
		}
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public EventType getType() {
		return type;
	}

	public void setType(final EventType type) {
		this.type = type;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(final String frequency) {
		this.frequency = frequency;
	}

	public String getChemical() {
		return chemical;
	}

	public void setChemical(final String chemical) {
		this.chemical = chemical;
	}

	public String getConcentration() {
		return concentration;
	}

	public void setConcentration(final String concentration) {
		this.concentration = concentration;
	}

	public String[] exportData() {
		final String[] ratesData = rates.exportData();
		// Cells 0 to 6 hold the fixed fields and the rates follow from index 7; 13 rate cells give
		// a 20-cell row.
		final String[] result = new String[7 + ratesData.length];
		System.arraycopy(ratesData, 0, result, 7, ratesData.length);
		// Double's string form parses back to the same value with Double.parseDouble in
		// importData.
		result[0] = "" + startTime;
		result[1] = "" + duration;
		// name() rather than toString(), because toString returns the label and EventType.valueOf
		// needs the constant name.
		result[2] = type.name();
		result[3] = frequency;
		result[4] = chemical;
		result[5] = concentration;
		result[6] = description;
		return result;
	}

	public static ProtocolEvent importData(final String[] data) {
		if (data.length != 20) throw new IllegalArgumentException();
		double startTime, duration;
		EventType type;
		String frequency = null;
		String chemical = null;
		String concentration = null;
		String description;
		try {
			startTime = Double.parseDouble(data[0]);
			duration = Double.parseDouble(data[1]);
			// Errors in enum mapping will result in I_A_E also
			type = EventType.valueOf(data[2]);
		}
		catch (final NumberFormatException ex) {
			throw new IllegalArgumentException(ex);
		}
		// Only the columns relevant to the parsed type are kept; values in the other columns are
		// dropped, even when present.
		switch (type) {
			case ELECTRICAL:
				frequency = data[3];
				break;
			case CHEMICAL_STIMULUS:
			case CHEMICAL_MODIFIER:
				chemical = data[4];
				concentration = data[5];
				break;
			default:
				break;
		}
		description = data[6];
		// Cells 7 to 19, thirteen in all, go to Rates.importData, which validates them and fails
		// the whole row if they are bad.
		final String[] ratesData = Arrays.copyOfRange(data, 7, 20);
		final Rates rates = Rates.importData(ratesData); // Validate rates
		return new ProtocolEvent(startTime, duration, description, type, frequency, chemical, concentration, rates);
	}

	public enum EventType {
		NONE("No stimulus"),
		ELECTRICAL("Electrical stimulus"),
		CHEMICAL_STIMULUS("Chemical stimulus"),
		CHEMICAL_MODIFIER("Chemical modifier");
		/**
		 * Human-readable label returned by toString; persistence uses name() instead.
		 */
		private final String description;

		private EventType(final String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	@Override
	public ProtocolEvent clone() {
		// The rates are cloned so edits to the copy's rates leave the original untouched; the
		// strings are immutable and shared.
		return new ProtocolEvent(startTime, duration, description, type, frequency, chemical, concentration, rates.clone());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (chemical == null ? 0 : chemical.hashCode());
		result = prime * result + (concentration == null ? 0 : concentration.hashCode());
		result = prime * result + (description == null ? 0 : description.hashCode());
		long temp;
		temp = Double.doubleToLongBits(duration);
		// Folds the 64-bit pattern into an int, the same way Double.hashCode does.
		result = prime * result + (int) (temp ^ temp >>> 32);
		result = prime * result + (frequency == null ? 0 : frequency.hashCode());
		result = prime * result + (rates == null ? 0 : rates.hashCode());
		temp = Double.doubleToLongBits(startTime);
		result = prime * result + (int) (temp ^ temp >>> 32);
		result = prime * result + (type == null ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final ProtocolEvent other = (ProtocolEvent) obj;
		if (chemical == null) {
			if (other.chemical != null) return false;
		}
		else if (!chemical.equals(other.chemical)) return false;
		if (concentration == null) {
			if (other.concentration != null) return false;
		}
		else if (!concentration.equals(other.concentration)) return false;
		if (description == null) {
			if (other.description != null) return false;
		}
		else if (!description.equals(other.description)) return false;
		// Comparing bit patterns makes NaN equal to NaN and 0.0 unequal to -0.0, which keeps
		// equals consistent with hashCode.
		if (Double.doubleToLongBits(duration) != Double.doubleToLongBits(other.duration)) return false;
		if (frequency == null) {
			if (other.frequency != null) return false;
		}
		else if (!frequency.equals(other.frequency)) return false;
		if (rates == null) {
			if (other.rates != null) return false;
		}
		else if (!rates.equals(other.rates)) return false;
		if (Double.doubleToLongBits(startTime) != Double.doubleToLongBits(other.startTime)) return false;
		if (type != other.type) return false;
		return true;
	}
}
