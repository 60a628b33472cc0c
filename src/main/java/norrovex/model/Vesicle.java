/*
 * Holds one vesicle's state: its type, whether it is tagged, a time value and its pH. All four
 * fields are public and mutable, so setValues lets an object be reused in place as it moves
 * between lists. clone builds a new object with the same four fields, and equals and hashCode
 * cover the same four fields, so two separately made vesicles with equal fields compare equal.
 */
package norrovex.model;

public class Vesicle implements Cloneable {

	public enum VesicleType {
		CME, ADBE
	}

	public VesicleType type;
	public boolean tagged;
	/**
	 * VesicleModel sets this to the time a vesicle becomes due to leave a pending list, then to
	 * its arrival time once moved.
	 */
	public double time;
	public double pH;

	public Vesicle(VesicleType type, boolean tagged, double time, double pH) {
		this.type = type;
		this.tagged = tagged;
		this.time = time;
		this.pH = pH;
	}

	public void setValues(VesicleType type, boolean tagged, double time, double pH) {
		this.type = type;
		this.tagged = tagged;
		this.time = time;
		this.pH = pH;
	}

	@Override
	public String toString() {
		return "Vesicle(" + type + ", " + tagged + ", " + time + ", " + pH + ")";
	}

	@Override
	public Vesicle clone() {
		return new Vesicle(this.type, this.tagged, this.time, this.pH);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(pH);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + (tagged ? 1231 : 1237);
		temp = Double.doubleToLongBits(time);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		Vesicle other = (Vesicle) obj;
		// Comparing bit patterns makes NaN equal to NaN but 0.0 unequal to -0.0, matching
		// hashCode.
		if (Double.doubleToLongBits(pH) != Double.doubleToLongBits(other.pH))
			return false;
		if (tagged != other.tagged)
			return false;
		if (Double.doubleToLongBits(time) != Double.doubleToLongBits(other.time))
			return false;
		if (type != other.type)
			return false;
		return true;
	}
}
