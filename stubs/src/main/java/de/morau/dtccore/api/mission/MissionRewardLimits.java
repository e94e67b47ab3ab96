// Stand-in for the core mod b7_core (see README: stubs/): limits and value types of the mission reward book.
package de.morau.dtccore.api.mission;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

public final class MissionRewardLimits {
    /** Largest byte value (digest, frozen components) a receipt may hold. */
    public static final int MAX_BYTES = 64 * 1024;

    private MissionRewardLimits() {
    }

    /** Immutable bytes compared by content. */
    public static final class Bytes {
        private final byte[] value;

        public Bytes(byte[] value) {
            Objects.requireNonNull(value, "value");
            if (value.length > MAX_BYTES) {
                throw new IllegalArgumentException("reward bytes exceed " + MAX_BYTES);
            }
            this.value = value.clone();
        }

        public byte[] copy() {
            return value.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Bytes bytes && Arrays.equals(value, bytes.value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(value);
        }
    }
}
