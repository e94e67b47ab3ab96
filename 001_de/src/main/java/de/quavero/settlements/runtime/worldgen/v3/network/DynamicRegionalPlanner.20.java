/*
 * Nests a package-private single-method callback that receives int candidates one at a time.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

	@FunctionalInterface
	interface FinePrimaryGroupCandidateSink {
		void accept(int candidate);
	}
}
