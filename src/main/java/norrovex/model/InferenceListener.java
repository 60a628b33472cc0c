/*
 * Callback for inference progress: the log probability at each iteration, and each candidate
 * protocol found.
 */
package norrovex.model;

public interface InferenceListener
{
    void setCurrentIteration(int iterationNumber, double lnProb);
    void candidateFound(int candidateNumber, Protocol candidateRates, double lnProb);
}
