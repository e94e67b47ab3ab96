/*
 * Declares the types for compiling a snapshot of a frozen registry access. Records hold captured
 * alias journal entries and effective modifier observations. Enums name the capture phases from
 * COMPILATION_START to COMPILATION_COMPLETE, the registry kinds and the required live authorities.
 * Two checked failure types each carry a Reason. A LiveCompilation binds one frozen registry
 * access to a per-compilation capture context, owns its own CaptureBudget and an identity-keyed
 * registry map, and enters the COMPILATION_START phase as soon as it is built.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;
import com.mojang.serialization.Codec;

import de.calsator.neofab.Bruecke2;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    private record AliasCapture(V9RegistryAliasJournalHooks.Snapshot source, List<AliasDocument> documents) {
        /**
         * The source must be non-null. List.copyOf detaches the documents from the caller's list
         * and throws NullPointerException on a null list or a null element.
         */
        private AliasCapture {
            Objects.requireNonNull(source, "alias journal source");
            documents = List.copyOf(documents);
        }
    }

    record AliasDocument(String fromId, String toId, String resolvedTerminalId) {
        /**
         * Uses the target as the resolved terminal, so ("a", "b") becomes ("a", "b", "b").
         */
        AliasDocument(String fromId, String toId) {
            this(fromId, toId, toId);
        }
    }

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

    private record EffectiveObservation(Optional<String> root, Object identity) {
        /**
         * A missing root must be passed as Optional.empty(), never null; identity is not checked
         * and may be null.
         */
        private EffectiveObservation { root = Objects.requireNonNull(root, "effective modifier root"); }
    }

    enum RegistryKind { DATA_PACK, STATIC }

    enum RequiredLiveAuthority {
        STATIC_VALUE_ENCODER,
        INDEPENDENT_ALIAS_ISSUER,
        RESOLVED_TAGS,
        REGISTERED_DATA_MAPS,
        EFFECTIVE_MODIFIERS,
        POST_FINISH_CURRENT_GENERATION
    }

    private static final class StructuralFailure extends Exception {
        private final Reason reason;

        private StructuralFailure(Reason reason, String message) {
            super(message);
            // The reason passes through requireFailureReason before it is stored, so reason()
            // returns what that check accepted.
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
         * Builds exactly what the constructor builds.
         */
        private static UnknownFailure source(Reason reason, String message) {
            return new UnknownFailure(reason, message);
        }

        private Reason reason() {
            return reason;
        }
    }

    private static final class LiveCompilation {
        private final RegistryAccess.Frozen registryAccess;
        private final CaptureContext captureContext;
        private final CaptureBudget budget = new CaptureBudget();
        /**
         * Keys are compared by reference, so two distinct registry objects that are equal() get
         * separate entries.
         */
        private final IdentityHashMap<Registry<?>, Boolean> capturedRegistries = new IdentityHashMap<>();

        private LiveCompilation(RegistryAccess.Frozen registryAccess, CaptureContext captureContext)
                throws StructuralFailure {
            // Both null checks run before the context is entered, so COMPILATION_START is never
            // recorded for an instance that fails to build.
            this.registryAccess = Objects.requireNonNull(registryAccess, "frozen registry access");
            this.captureContext = Objects.requireNonNull(captureContext, "per-compilation capture context");
            this.captureContext.enter(CapturePhase.COMPILATION_START, CaptureCoordinates.EMPTY);
        }
    }
}
