/*
 * Declares the pieces used to compile a snapshot of effective worldgen registry values: per-run
 * mutable state, an observation record, a data-map document record, three failure types, and enums
 * for budget outcomes, required live authorities and capture phases. LiveCompilation bundles the
 * frozen registry access, the capture context and a fresh budget with counters that grow during
 * one compilation. StructuralFailure and UnknownFailure are checked and carry a Reason, while
 * CodecFailure is unchecked and carries just a message.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.common.world.ModifiableBiomeInfo;
import de.calsator.neofab.neoforge.common.world.ModifiableStructureInfo;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttributeMap;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.levelgen.structure.Structure;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {
    /** Default canonical encoding limits for a single registry value. */
    private static final V9BoundedCanonicalOps.Limits VALUE_CANONICAL_LIMITS = new V9BoundedCanonicalOps.Limits(16_384L,
            524_288L, 32_768L, 128, 134_217_728L, 134_217_728L);

    /**
     * State for a single compilation; each instance starts with its own empty budget and lookup
     * set and zero counters, so sharing one instance across runs would merge their totals.
     */
    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        /**
         * A HashSet, so a registry key looked up by several codecs is recorded once.
         */
        private final Set<ResourceKey<? extends Registry<?>>> codecRegistryLookups = new HashSet<>();
        /**
         * Both counters begin at zero and are not reset by anything in this class.
         */
        private long canonicalLogicalWorkUnits;
        private long canonicalModeledOwnedPeakBytes;
    }

    /**
     * The root must be non-null, so an absent root is Optional.empty(), while identity may be
     * null.
     */
    private record EffectiveObservation(Optional<String> root, Object identity) {
        private EffectiveObservation(Optional<String> root, Object identity) {
            this.root = Objects.requireNonNull(root, "effective modifier root");
            this.identity = identity;
        }
    }

    record DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                           List<DataMapValueDocument> values) {
        DataMapDocument(String typeId, boolean mandatorySync, boolean networkCodecPresent, int declaredValueCount,
                        List<DataMapValueDocument> values) {
            // A non-null list is copied with List.copyOf, which throws on null elements and leaves
            // the document unaffected by later changes to the caller's list; a null list stays
            // null. declaredValueCount is not checked against the list size.
            List<DataMapValueDocument> valueDocuments = values == null ? null : List.copyOf(values);
            this.typeId = typeId;
            this.mandatorySync = mandatorySync;
            this.networkCodecPresent = networkCodecPresent;
            this.declaredValueCount = declaredValueCount;
            this.values = valueDocuments;
        }
    }

    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        private Reason reason() {
            return reason;
        }
    }

    /**
     * As a RuntimeException it can be thrown from code that declares no checked exceptions, unlike
     * the two other failure types.
     */
    private static final class CodecFailure extends RuntimeException {
        private CodecFailure(String message) {
            super(message);
        }
    }

    private static final class UnknownFailure extends Exception {
        private final Reason reason;

        private UnknownFailure(Reason reason, String message) {
            super(message);
            this.reason = requireFailureReason(reason);
        }

        /**
         * Static factory that builds the same object as the constructor.
         */
        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    /**
     * ACCEPTED is the single passing outcome; the other three name which budget dimension was
     * exhausted: memory, work or overflow.
     */
    enum BudgetStatus {
        ACCEPTED,
        RESOURCE_UNKNOWN_MEMORY,
        RESOURCE_UNKNOWN_WORK,
        RESOURCE_UNKNOWN_OVERFLOW
    }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    /**
     * Listed from COMPILATION_START to COMPILATION_COMPLETE; reordering constants changes their
     * ordinal() and compareTo results.
     */
    enum CapturePhase {
        COMPILATION_START,
        DATA_PACK_DESCRIPTOR_DISCOVERY,
        DYNAMIC_REGISTRY_LOOKUP,
        DYNAMIC_VALUE_CODEC,
        EFFECTIVE_BIOME_MODIFIER,
        EFFECTIVE_STRUCTURE_MODIFIER,
        RESOLVED_TAG_CAPTURE,
        ALIAS_JOURNAL_CAPTURE,
        DATA_MAP_DESCRIPTOR_CAPTURE,
        DATA_MAP_VALUE_CODEC,
        STATIC_REGISTRY_DISCOVERY,
        STATIC_VALUE_ENCODING,
        CANONICALIZATION,
        EXACT_SOURCE_REVALIDATION,
        COMPILATION_COMPLETE
    }

}
