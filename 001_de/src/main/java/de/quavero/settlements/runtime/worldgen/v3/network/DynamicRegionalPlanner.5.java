/*
 * Declares nested types for a fine constraint search over physical shells: a cursor that records a
 * shell position and skip count, a stage that collects and ranks candidates, a callback that
 * reserves work amounts by phase, and a check result holding acceptance and a conflict mask. The
 * records validate their fields when constructed, so invalid combinations fail at once with
 * IllegalArgumentException.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        /**
         * Sets stagedCount to -1, the only value the check permits when shellIndex is -1.
         */
        FineCspShellCursor(int shellIndex, int skippedShells) {
            this(shellIndex, skippedShells, -1);
        }
        /**
         * Both shellIndex and stagedCount may be -1, but a non-negative stagedCount requires
         * shellIndex >= 0; for example, (-1, 0, 3) is rejected, while (-1, 0, -1) passes.
         */
        FineCspShellCursor {
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                || shellIndex < 0 && stagedCount >= 0) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    interface FineCspShellStage {
        void append(int shellIndex, int physicalCapacity, int candidate);
        int size();
        int candidate(int index);
        void rank(int index, int secondaryKey, long stableTie);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long amount, String phase);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        /**
         * A rejected check may still carry mask 0, but an accepted check must carry 0, and no mask
         * may be negative.
         */
        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP value conflict");
            }
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        /**
         * Returns one shared instance, so every accepted result is the same object and needs no
         * new allocation.
         */
        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }
}
