/*
 * Holds the constants and internal types used while compiling a registry snapshot: a sentinel
 * object, a logger, fixed lookup tables, a manifest root computed once at class load, a Candidate
 * record pairing a document with its canonical evidence and two cost figures, and two checked
 * exceptions that each carry a Reason.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

import org.slf4j.Logger;

/**
 * Captures a frozen loader tail into one bounded registry snapshot.
 */
final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /**
     * A fresh Object compares equal only to itself, so this sentinel can never match any real
     * value.
     */
    private static final Object NO_EFFECTIVE_MODIFIER_IDENTITY = new Object();
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set.of yields an immutable set, so these ids cannot change at runtime.
     */
    private static final Set<String> OPTIONAL_WORLDGEN_DATA_PACK_REGISTRY_IDS = Set.of(
            "lithostitched:fast_noise_config");
    private static final Map<String, String> STATIC_NAMESPACE_IMPLEMENTATION_MOD_IDS =
            Map.ofEntries(Map.entry("", "dtc_lostcities"));
    /**
     * Computed once during class initialization; static initializers run in textual order, so the
     * fields above are already assigned.
     */
    private static final String STATIC_ENCODER_MANIFEST_ROOT =
            computeStaticEncoderManifestRoot();

    private record Candidate(SnapshotDocument document, CanonicalEvidence canonicalEvidence,
            long logicalWorkUnits, long modeledOwnedPeakBytes) {
        /**
         * A null document or evidence throws NullPointerException with these messages; the two
         * long figures are unchecked, so zero or negative values pass.
         */
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }

    /**
     * Checked exception, so every method that throws it must declare it.
     */
    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            // The reason passes through requireFailureReason before being stored.
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        /**
         * Static factory with the same result as the constructor.
         */
        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }
}
