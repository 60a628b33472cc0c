/*
 * Tracks where vesicles sit across eight lists, with a Pre list and a plain list for each of the
 * plasma membrane, RRP, RP and endosome, plus two pulse flags, and turns that placement into a
 * normalized fluorescence reading. getFluorescence picks one of three readings by
 * FluorescenceType, and calculateWeight passes that reading to Calculations.calculateWeight along
 * with an observed mean and standard deviation. Every reading divides by totalVesicleCount, which
 * the public constructor copies from the configuration and clone carries over. clone builds new
 * lists filled with each vesicle's clone() result.
 */
package norrovex.model;

import java.util.LinkedList;
import java.util.List;

import norrovex.model.VesicleModel.FluorescenceType;

public class VesicleModelState implements Cloneable
{
	/**
	 * The lists are final and never reassigned; clone fills the fresh lists of a new instance
	 * rather than sharing these.
	 */
	public final List<Vesicle> plasmaMembranePreVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> plasmaMembraneVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> rrpPreVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> rrpVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> rpPreVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> rpVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> endosomePreVesicles = new LinkedList<Vesicle>();
	public final List<Vesicle> endosomeVesicles = new LinkedList<Vesicle>();
	/**
	 * Divisor of every fluorescence reading; the constructors and clone set it.
	 */
	int totalVesicleCount;
	public boolean acidPulsePresent = false;
	public boolean ammoniaPulsePresent = false;

	/**
	 * Used by clone, which overwrites the count of 1 with the source's value.
	 */
	VesicleModelState()
	{
		this.totalVesicleCount = 1;
	}

	public VesicleModelState(VesicleModelConfiguration configuration)
	{
		// The first rrpSpacesAvailable vesicles go to the RRP and the rest, up to
		// totalVesicleCount, go to the RP, each built as type CME with true and two zero doubles;
		// the defaults of 10 and 100 give 10 RRP and 90 RP vesicles. If rrpSpacesAvailable exceeds
		// totalVesicleCount, the second loop does not run.
		for (int i = 0; i < configuration.rrpSpacesAvailable; i++)
			rrpVesicles.add(new Vesicle(Vesicle.VesicleType.CME, true, 0.0d, 0.0d));
		for (int i = configuration.rrpSpacesAvailable; i < configuration.totalVesicleCount; i++)
			rpVesicles.add(new Vesicle(Vesicle.VesicleType.CME, true, 0.0d, 0.0d));
		this.totalVesicleCount = configuration.totalVesicleCount;
	}

	@Override
	public VesicleModelState clone()
	{
		VesicleModelState result = new VesicleModelState();
		cloneList(plasmaMembranePreVesicles, result.plasmaMembranePreVesicles);
		cloneList(plasmaMembraneVesicles, result.plasmaMembraneVesicles);
		cloneList(rrpPreVesicles, result.rrpPreVesicles);
		cloneList(rrpVesicles, result.rrpVesicles);
		cloneList(rpPreVesicles, result.rpPreVesicles);
		cloneList(rpVesicles, result.rpVesicles);
		cloneList(endosomePreVesicles, result.endosomePreVesicles);
		cloneList(endosomeVesicles, result.endosomeVesicles);
		result.totalVesicleCount = totalVesicleCount;
		result.acidPulsePresent = acidPulsePresent;
		result.ammoniaPulsePresent = ammoniaPulsePresent;
		return result;
	}

	private void cloneList(List<Vesicle> source, List<Vesicle> target)
	{
		for (Vesicle vesicle : source)
			target.add(vesicle.clone());
	}

	public final double calculateWeight(double observationMean, double observationStdDev,
			Rates parameters, FluorescenceType fluorescenceType)
	{
		return Calculations.calculateWeight(observationMean, observationStdDev,
				getFluorescence(fluorescenceType));
	}

	public double getFluorescence(FluorescenceType fluorescenceType)
	{
		switch (fluorescenceType)
		{
		case FM143:
			return getFluorescenceFM143();
		case FM210:
			return getFluorescenceFM210();
		case PHLUORIN:
			return getFluorescencePHluorin();
		default:
			// Reached for any FluorescenceType constant not listed above.
			throw new RuntimeException("Unknown fluorescence type");
		}
	}

	public double getFluorescencePHluorin()
	{
		double vesicleCount = 0.0;
		// An ammonia pulse forces the full reading of 1.0 before any vesicle is summed.
		if (ammoniaPulsePresent)
			return 1.0;
		// Sums the pH field of vesicles in the three Pre lists; the plain RRP, RP and endosome
		// lists are not added.
		vesicleCount += getFluorescencePHluorin(rrpPreVesicles);
		vesicleCount += getFluorescencePHluorin(rpPreVesicles);
		vesicleCount += getFluorescencePHluorin(endosomePreVesicles);
		// An acid pulse drops both plasma membrane lists from the sum. For example, with 100
		// vesicles, where the only ones summed are two plasma membrane vesicles whose pH fields
		// total 2.0, the reading is 0.02 without the pulse and 0 with it.
		if (!acidPulsePresent)
		{
			vesicleCount += getFluorescencePHluorin(plasmaMembranePreVesicles);
			vesicleCount += getFluorescencePHluorin(plasmaMembraneVesicles);
		}
		return vesicleCount / totalVesicleCount;
	}

	private double getFluorescencePHluorin(List<Vesicle> vesicles)
	{
		double result = 0.0d;
		for (Vesicle vesicle : vesicles)
		{
			result += vesicle.pH;
		}
		return result;
	}

	/**
	 * Counts tagged vesicles in the RRP, RP and endosome lists, both Pre and plain, and skips the
	 * plasma membrane; 25 tagged out of 100 gives 0.25. The float cast keeps the integer division
	 * from truncating to 0.
	 */
	public float getFluorescenceFM143()
	{
		int vesicleCount = 0;
		for (Vesicle vesicle : rrpPreVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		for (Vesicle vesicle : rrpVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		for (Vesicle vesicle : rpPreVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		for (Vesicle vesicle : rpVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		for (Vesicle vesicle : endosomePreVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		for (Vesicle vesicle : endosomeVesicles)
			if (vesicle.tagged)
				vesicleCount += 1;
		return (float) vesicleCount / totalVesicleCount;
	}

	/**
	 * The division is done in float because getCMEVesicleCount returns float, so 30 out of 100
	 * gives 0.3 rather than 0.
	 */
	public float getFluorescenceFM210()
	{
		// Only tagged CME vesicles contribute to FM2-10 fluorescence.
		return getCMEVesicleCount() / totalVesicleCount;
	}

	/**
	 * Counts tagged CME vesicles over the RRP and RP lists, both Pre and plain; the endosome and
	 * plasma membrane lists are not scanned. The whole-number count is returned as a float.
	 */
	public float getCMEVesicleCount()
	{
		int vesicleCount = 0;
		for (Vesicle vesicle : rrpPreVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.CME))
				vesicleCount += 1;
		for (Vesicle vesicle : rrpVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.CME))
				vesicleCount += 1;
		for (Vesicle vesicle : rpPreVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.CME))
				vesicleCount += 1;
		for (Vesicle vesicle : rpVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.CME))
				vesicleCount += 1;
		return vesicleCount;
	}

	/**
	 * Same scan as getCMEVesicleCount, but for tagged ADBE vesicles.
	 */
	public float getADBEVesicleCount()
	{
		int vesicleCount = 0;
		for (Vesicle vesicle : rrpPreVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.ADBE))
				vesicleCount += 1;
		for (Vesicle vesicle : rrpVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.ADBE))
				vesicleCount += 1;
		for (Vesicle vesicle : rpPreVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.ADBE))
				vesicleCount += 1;
		for (Vesicle vesicle : rpVesicles)
			if (vesicle.tagged && (vesicle.type == Vesicle.VesicleType.ADBE))
				vesicleCount += 1;
		return vesicleCount;
	}

	/**
	 * Combines both flags, all eight lists and the count. A list hash depends on each vesicle's
	 * hashCode and on list order, so equal states need their vesicles in the same order.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (acidPulsePresent ? 1231 : 1237);
		result = prime * result + (ammoniaPulsePresent ? 1231 : 1237);
		result = prime * result + ((endosomePreVesicles == null) ? 0 : endosomePreVesicles.hashCode());
		result = prime * result + ((endosomeVesicles == null) ? 0 : endosomeVesicles.hashCode());
		result = prime * result + ((plasmaMembranePreVesicles == null) ? 0 : plasmaMembranePreVesicles.hashCode());
		result = prime * result + ((plasmaMembraneVesicles == null) ? 0 : plasmaMembraneVesicles.hashCode());
		result = prime * result + ((rpPreVesicles == null) ? 0 : rpPreVesicles.hashCode());
		result = prime * result + ((rpVesicles == null) ? 0 : rpVesicles.hashCode());
		result = prime * result + ((rrpPreVesicles == null) ? 0 : rrpPreVesicles.hashCode());
		result = prime * result + ((rrpVesicles == null) ? 0 : rrpVesicles.hashCode());
		result = prime * result + totalVesicleCount;
		return result;
	}

	/**
	 * Two states are equal only when each of the eight lists holds equal vesicles in the same
	 * order and the flags and count also match.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VesicleModelState other = (VesicleModelState) obj;
		if (acidPulsePresent != other.acidPulsePresent)
			return false;
		if (ammoniaPulsePresent != other.ammoniaPulsePresent)
			return false;
		if (endosomePreVesicles == null)
		{
			if (other.endosomePreVesicles != null)
				return false;
		}
		else if (!endosomePreVesicles.equals(other.endosomePreVesicles))
			return false;
		if (endosomeVesicles == null)
		{
			if (other.endosomeVesicles != null)
				return false;
		}
		else if (!endosomeVesicles.equals(other.endosomeVesicles))
			return false;
		if (plasmaMembranePreVesicles == null)
		{
			if (other.plasmaMembranePreVesicles != null)
				return false;
		}
		else if (!plasmaMembranePreVesicles.equals(other.plasmaMembranePreVesicles))
			return false;
		if (plasmaMembraneVesicles == null)
		{
			if (other.plasmaMembraneVesicles != null)
				return false;
		}
		else if (!plasmaMembraneVesicles.equals(other.plasmaMembraneVesicles))
			return false;
		if (rpPreVesicles == null)
		{
			if (other.rpPreVesicles != null)
				return false;
		}
		else if (!rpPreVesicles.equals(other.rpPreVesicles))
			return false;
		if (rpVesicles == null)
		{
			if (other.rpVesicles != null)
				return false;
		}
		else if (!rpVesicles.equals(other.rpVesicles))
			return false;
		if (rrpPreVesicles == null)
		{
			if (other.rrpPreVesicles != null)
				return false;
		}
		else if (!rrpPreVesicles.equals(other.rrpPreVesicles))
			return false;
		if (rrpVesicles == null)
		{
			if (other.rrpVesicles != null)
				return false;
		}
		else if (!rrpVesicles.equals(other.rrpVesicles))
			return false;
		if (totalVesicleCount != other.totalVesicleCount)
			return false;
		return true;
	}

}
