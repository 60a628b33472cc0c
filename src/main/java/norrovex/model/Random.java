/*
 * Source of random bounded integers and random doubles for simulation code.
 */
package norrovex.model;

public interface Random {
	int nextInt(int upperBound);

	double nextDouble();
}
