package norrovex.model;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.util.FastMath;

public class Calculations
{

    /**
     * Given a value from a normal distribution with a certain mean and standard
     * deviation, return a weight based on the height it would have on an
     * un-normalized PDF.
     * 
     * @param observationMean
     * @param observationStdDev
     * @param simulatedValue in same linear space as observationMean
     * @return the weight of the sample
     */
    public static final double calculateWeight(double observationMean, double observationStdDev, double simulatedValue)
    {
        // The result is the exponent of a Gaussian without its normalising factor, so an exact
        // match weighs 1.0; a stddev of zero makes x infinite or NaN.
        double delta = simulatedValue - observationMean;
        double x = delta / observationStdDev;
        return FastMath.exp(-0.5 * x * x);
    }
    
    /**
     * Given an initial rate, get the rate to use for the next simulation run.
     * An INFERRED rate is drawn from a normal distribution with a standard
     * deviation of 1.0 around the current value, clamped at zero; other rates
     * are returned unchanged.
     * 
     * @param initialRateValue
     * @return the rate used for the simulation
     */
    public static final Rates.RateValue getProposalParameter(Rates.RateValue initialRateValue)
    {
        if (initialRateValue.type != Rates.RateValue.Type.INFERRED)
        {
            return initialRateValue;
        }

        NormalDistribution dist = new NormalDistribution(initialRateValue.value, 1.0);
        // Inverse-CDF sampling: a uniform draw in [0,1) mapped through the normal quantile gives a
        // normal sample; a draw of 0 maps to negative infinity, which the clamp turns into 0.
        double val = dist.inverseCumulativeProbability(FastMath.random());
        // Negative draws are clamped to 0, so a rate near zero is returned as exactly 0 fairly
        // often.
        return new Rates.RateValue(Rates.RateValue.Type.INFERRED, Math.max(0.0, val));
    }

}
