/*
 * Holds six model settings: two flags, an RRP/CME ratio, an RRP space count, a total vesicle count
 * and a fluorescence type. exportData writes them to a string array at fixed indices, and
 * importData reads the same indices back, so the two must keep the same order. Because equals and
 * hashCode cover all six fields, a configuration that is exported and then imported compares equal
 * to the one it came from.
 */
package norrovex.model;

import norrovex.model.VesicleModel.FluorescenceType;

public class VesicleModelConfiguration
{
	/**
	 * Length of the exported array; importData rejects arrays of any other length.
	 */
	public static final int IMPORT_DATA_LENGTH = 6;

	public boolean cme;
	public boolean adbe;
	public double rrpCmeVesicleRatio;
	public int rrpSpacesAvailable;
	public int totalVesicleCount;
	public FluorescenceType fluorescenceType;


	public VesicleModelConfiguration()
	{
		// Defaults: both flags on, ratio 0.3, 10 RRP spaces, 100 vesicles, FM143 fluorescence.
		this(true, true, 0.3, 10, 100, FluorescenceType.FM143);
	}

	public VesicleModelConfiguration(boolean cme, boolean adbe, double rrpCmeVesicleRatio,
			int rrpSpacesAvailable, int totalVesicleCount, FluorescenceType fluorescenceType)
	{
		this.cme = cme;
		this.adbe = adbe;
		this.rrpCmeVesicleRatio = rrpCmeVesicleRatio;
		this.rrpSpacesAvailable = rrpSpacesAvailable;
		this.totalVesicleCount = totalVesicleCount;
		this.fluorescenceType = fluorescenceType;
	}

	@Override
	public String toString()
	{
		// The field order here differs from exportData, since the fluorescence type comes third,
		// so this text is not the export format.
		return new StringBuilder("[").append(cme).append(", ").append(adbe).append(", ")
				.append(fluorescenceType).append(", ").append(rrpCmeVesicleRatio).append(", ")
				.append(rrpSpacesAvailable).append(", ").append(totalVesicleCount).append("]")
				.toString();
	}

	public String[] exportData()
	{
		String[] result = new String[IMPORT_DATA_LENGTH];
		result[0] = Boolean.toString(cme);
		result[1] = Boolean.toString(adbe);
		result[2] = Double.toString(rrpCmeVesicleRatio);
		result[3] = Integer.toString(rrpSpacesAvailable);
		result[4] = Integer.toString(totalVesicleCount);
		// The enum constant name, which FluorescenceType.valueOf in importData maps back to the
		// same constant.
		result[5] = fluorescenceType.name();
		return result;
	}

	public static VesicleModelConfiguration importData(final String[] data)
	{
		if (data.length != IMPORT_DATA_LENGTH)
			throw new IllegalArgumentException();

		boolean cme;
		boolean adbe;
		double rrpCmeVesicleRatio;
		int rrpSpacesAvailable;
		int totalVesicleCount;
		try
		{
			// parseBoolean does not throw: any text other than true, in any letter case, gives
			// false.
			cme = Boolean.parseBoolean(data[0]);
			adbe = Boolean.parseBoolean(data[1]);
			rrpCmeVesicleRatio = Double.parseDouble(data[2]);
			rrpSpacesAvailable = Integer.parseInt(data[3]);
			totalVesicleCount = Integer.parseInt(data[4]);
		}
		catch (final NumberFormatException ex)
		{
			// Malformed numbers surface as IllegalArgumentException, the same type thrown for a
			// wrong array length.
			throw new IllegalArgumentException(ex);
		}
		// Sits outside the try because valueOf already throws IllegalArgumentException for an
		// unknown name.
		final FluorescenceType fluorescenceType = FluorescenceType.valueOf(data[5]);
		return new VesicleModelConfiguration(cme, adbe, rrpCmeVesicleRatio, rrpSpacesAvailable,
				totalVesicleCount, fluorescenceType);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (adbe ? 1231 : 1237);
		result = prime * result + (cme ? 1231 : 1237);
		result = prime * result + ((fluorescenceType == null) ? 0 : fluorescenceType.hashCode());
		long temp;
		temp = Double.doubleToLongBits(rrpCmeVesicleRatio);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + rrpSpacesAvailable;
		result = prime * result + totalVesicleCount;
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VesicleModelConfiguration other = (VesicleModelConfiguration) obj;
		if (adbe != other.adbe)
			return false;
		if (cme != other.cme)
			return false;
		if (fluorescenceType != other.fluorescenceType)
			return false;
		// Comparing bit patterns makes NaN equal to itself and keeps 0.0 and -0.0 apart, which
		// matches the bit-based hash above.
		if (Double.doubleToLongBits(rrpCmeVesicleRatio) != Double
				.doubleToLongBits(other.rrpCmeVesicleRatio))
			return false;
		if (rrpSpacesAvailable != other.rrpSpacesAvailable)
			return false;
		if (totalVesicleCount != other.totalVesicleCount)
			return false;
		return true;
	}

}
