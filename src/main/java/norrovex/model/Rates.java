package norrovex.model;

import java.util.Arrays;

/**
 * Represents a bundle of various rates. Each rate can be FIXED or a reference
 * to a prior rate (INHERITED). When applied to the system, these would be
 * interpreted differently, but the contents of this object are the same for
 * both. E.g. for fitting data to a set of parameters or letting the user alter
 * parameters for parameter sensitivity analysis, then we keep the FIXED values
 * which are either arbitrary user-specified values or the values fit before.
 * For fitting data, the parameters may be INFERRED.
 * 
 * When using for a simulation, you generally want to eliminate the INHERITED
 * things by flattening the rate inheritance in the context of a time-series of
 * Rates objects.
 */
public class Rates implements Cloneable {

	/**
	 * Ten rate values plus three booleans; exportData and importData rely on this layout, with the
	 * flags at indices 10 to 12.
	 */
	public static final int IMPORT_DATA_LENGTH = 13;
	public static final int VALUES_LENGTH = 10;
	
	public final static int RATE_EXOCYTOSIS = 0;
	public final static int RATE_CME = 1;
	public final static int RATE_ADBE = 2;
	public final static int RATE_BUDDING = 3;
	public final static int RATE_POOL_CHANGE = 4;
	public final static int DELTA_TIME_EXOCYTOSIS = 5;
	public final static int DELTA_TIME_CME = 6;
	public final static int DELTA_TIME_ADBE = 7;
	public final static int DELTA_TIME_BUDDING = 8;
	public final static int DELTA_TIME_POOL_CHANGE = 9;

	public static class RateValue {
		public enum Type {
			FIXED, INHERITED, INFERRED
		}

		/**
		 * Shared instance; getValidRate compares against it by reference, so an equal but separate
		 * INHERITED value is not treated as inherited there.
		 */
		public static final RateValue INHERITED_RATE = new RateValue(Type.INHERITED, 0);

		/**
		 * Returns a fresh object each call, unlike INHERITED_RATE.
		 */
		public static RateValue getInferredRate() {
			return new RateValue(Type.INFERRED, 0);
		}

		public final Type type;
		public final double value;

		public RateValue(Type type, double value) {
			this.type = type;
			this.value = value;
		}

		public RateValue(double value) {
			this(Type.FIXED, value);
		}

		public RateValue(int value) {
			this(Type.FIXED, value);
		}

		@Override
		public String toString() {
			switch (type) {
			case FIXED:
				return Double.toString(value);
			case INHERITED:
				return "Inherited";
			case INFERRED:
				return "Inferred:" + Double.toString(value);
			default:
				return "Unknown rate type";
			}
		}

		/**
		 * Text form read back by importData: "P" for INHERITED, "I:" plus the value for INFERRED,
		 * the bare number for FIXED.
		 */
		public String exportData() {
			switch (type) {
			case FIXED:
				return Double.toString(value);
			case INHERITED:
				return "P";
			case INFERRED:
				return "I:" + Double.toString(value);
			default:
				throw new RuntimeException("Unknown rate type");
			}
		}

		public static RateValue importData(String importData) {
			if (importData == null) {
				throw new NullPointerException();
			}

			String trimmed = importData.trim();

			if ("P".equals(trimmed)) {
				return INHERITED_RATE;
			}

			if (trimmed.startsWith("I:")) {
				// "I:0.0" maps to getInferredRate, which has the same type and value as parsing it
				// would give.
				if ("I:0.0".equals(trimmed)) {
					return getInferredRate();
				}
				try {
					return new RateValue(Type.INFERRED, Double.parseDouble(trimmed.substring(2)));
				} catch (NumberFormatException ex) {
					// Bad numbers after "I:" become IllegalArgumentException, while a bad FIXED
					// value below still throws NumberFormatException.
					throw new IllegalArgumentException(ex);
				}
			}

			return new RateValue(Double.parseDouble(trimmed));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			long temp;
			temp = Double.doubleToLongBits(value);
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
			RateValue other = (RateValue) obj;
			if (type != other.type)
				return false;
			if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value))
				return false;
			return true;
		}

	}

	/**
	 * Array of values. Valid indices are the RATE_* and DELTA_TIME_* constants
	 * in the Rates class.
	 */
	public RateValue[] values;
	public boolean tagging;
	public boolean acidPulsePresent;
	public boolean ammoniaPulsePresent;

	/**
	 * Every value is FIXED and all three flags are false.
	 */
	public static Rates getDefaultRates() {
		Rates rates = new Rates();

		rates.values[Rates.RATE_EXOCYTOSIS] = new RateValue(2);
		rates.values[Rates.RATE_BUDDING] = new RateValue(0.00008);
		rates.values[Rates.RATE_CME] = new RateValue(2);
		rates.values[RATE_ADBE] = new RateValue(0);
		rates.values[Rates.RATE_POOL_CHANGE] = new RateValue(1);

		rates.values[Rates.DELTA_TIME_EXOCYTOSIS] = new RateValue(0.0);
		rates.values[Rates.DELTA_TIME_BUDDING] = new RateValue(15.0);
		rates.values[Rates.DELTA_TIME_CME] = new RateValue(2.0);
		rates.values[Rates.DELTA_TIME_ADBE] = new RateValue(15.0);
		rates.values[Rates.DELTA_TIME_POOL_CHANGE] = new RateValue(0.0);

		return rates;
	}

	/**
	 * Creates a Rates object with all rate values INHERITED.
	 */
	public Rates() {
		values = new RateValue[VALUES_LENGTH];
		for (int i = 0; i < VALUES_LENGTH; i++) {
			values[i] = RateValue.INHERITED_RATE;
		}
	}

	/**
	 * Creates an instance that will completely hold the parameters, that is, no
	 * rates are INHERITED.
	 */
	public Rates(double exocytosisRate, double cmeRate, double adbeRate, double buddingRate, double poolChangeRate,
			double deltaTimeExocytosis, double deltaTimeCME, double deltaTimeADBE, double deltaTimeBudding,
			double deltaTimePoolChange, boolean tagging, boolean acidPulsePresent, boolean ammoniaPulsePresent) {

		values = new RateValue[VALUES_LENGTH];

		values[RATE_EXOCYTOSIS] = new RateValue(exocytosisRate);
		values[RATE_BUDDING] = new RateValue(buddingRate);
		values[RATE_CME] = new RateValue(cmeRate);
		values[RATE_ADBE] = new RateValue(adbeRate);
		values[RATE_POOL_CHANGE] = new RateValue(poolChangeRate);

		values[DELTA_TIME_EXOCYTOSIS] = new RateValue(deltaTimeExocytosis);
		values[DELTA_TIME_CME] = new RateValue(deltaTimeCME);
		values[DELTA_TIME_ADBE] = new RateValue(deltaTimeADBE);
		values[DELTA_TIME_BUDDING] = new RateValue(deltaTimeBudding);
		values[DELTA_TIME_POOL_CHANGE] = new RateValue(deltaTimePoolChange);

		this.tagging = tagging;
		this.acidPulsePresent = acidPulsePresent;
		this.ammoniaPulsePresent = ammoniaPulsePresent;
	}

	/**
	 * Creates an inheriting instance of the values using the defaults
	 * specified. On those rates for which originalValues is INHERITED, the
	 * defaults will be used. Copies all other values as is, irrespective of
	 * type.
	 */
	public Rates(Rates originalValues, Rates defaults) {
		values = new RateValue[VALUES_LENGTH];
		for (int i = 0; i < VALUES_LENGTH; i++) {
			values[i] = getValidRate(originalValues.values[i], defaults.values[i]);
		}
		tagging = originalValues.tagging;
		acidPulsePresent = originalValues.acidPulsePresent;
		ammoniaPulsePresent = originalValues.ammoniaPulsePresent;
	}

	/**
	 * Takes ownership of the array as is; callers must pass a fresh array.
	 */
	private Rates(RateValue[] values, boolean tagging, boolean acidPulsePresent, boolean ammoniaPulsePresent) {
		this.values = values;
		this.tagging = tagging;
		this.acidPulsePresent = acidPulsePresent;
		this.ammoniaPulsePresent = ammoniaPulsePresent;
	}

	private RateValue getValidRate(RateValue rate, RateValue defaultRate) {
		if (rate != RateValue.INHERITED_RATE) {
			return rate;
		} else {
			return defaultRate;
		}
	}

	@Override
	public Rates clone() {
		// Shallow copy: RateValue objects are shared, which is fine because their fields are
		// final, but the new array lets slots be replaced without touching the original.
		RateValue[] cloneValues = Arrays.copyOf(values, Rates.VALUES_LENGTH);
		return new Rates(cloneValues, this.tagging, this.acidPulsePresent, this.ammoniaPulsePresent);
	}

	@Override
	public String toString() {
		return Arrays.toString(values) + ", " + tagging + ", " + acidPulsePresent + ", " + ammoniaPulsePresent;
	}

	/**
	 * Creates a clone of this object remerging any inherited values in
	 * preparation for usage as raw proposal parameter values for markov chains.
	 */
	public Rates getProposalParameters() {
		Rates result = clone();

		for (int i = 0; i < Rates.VALUES_LENGTH; i++) {
			result.values[i] = Calculations.getProposalParameter(this.values[i]);
		}

		return result;
	}

	/**
	 * Creates values that may be used to generate a new simulation with the
	 * Gillespie algorithm. Any inherited values will be set to an arbitrary
	 * value if none is set already (the result will have no INHERITED rates).
	 */
	public Rates getArbitraryParameters() {
		return getProposalParameters();
	}

	public String[] exportData() {
		String[] result = new String[IMPORT_DATA_LENGTH];

		for (int i = 0; i < Rates.VALUES_LENGTH; i++) {
			result[i] = values[i].exportData();
		}

		result[10] = Boolean.toString(tagging);
		result[11] = Boolean.toString(acidPulsePresent);
		result[12] = Boolean.toString(ammoniaPulsePresent);

		return result;
	}

	public static Rates importData(String[] importData) {
		// Exactly 13 entries are required. Boolean.parseBoolean turns any text other than "true"
		// (ignoring case) into false, so bad flags are not rejected.
		if (importData.length != IMPORT_DATA_LENGTH) {
			throw new IllegalArgumentException();
		}

		Rates result = new Rates();

		for (int i = 0; i < Rates.VALUES_LENGTH; i++) {
			result.values[i] = RateValue.importData(importData[i]);
		}

		result.tagging = Boolean.parseBoolean(importData[10]);
		result.acidPulsePresent = Boolean.parseBoolean(importData[11]);
		result.ammoniaPulsePresent = Boolean.parseBoolean(importData[12]);

		return result;
	}

	/**
	 * Checks whether the values are all FIXED.
	 */
	public boolean isFixedRates() {
		for (int i = 0; i < Rates.VALUES_LENGTH; i++) {
			if (values[i].type != RateValue.Type.FIXED) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (acidPulsePresent ? 1231 : 1237);
		result = prime * result + (ammoniaPulsePresent ? 1231 : 1237);
		result = prime * result + (tagging ? 1231 : 1237);
		result = prime * result + Arrays.hashCode(values);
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
		Rates other = (Rates) obj;
		if (acidPulsePresent != other.acidPulsePresent)
			return false;
		if (ammoniaPulsePresent != other.ammoniaPulsePresent)
			return false;
		if (tagging != other.tagging)
			return false;
		if (!Arrays.equals(values, other.values))
			return false;
		return true;
	}

}
