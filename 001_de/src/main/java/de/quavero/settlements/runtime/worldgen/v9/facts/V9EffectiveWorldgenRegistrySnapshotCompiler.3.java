/*
 * Holds shared formatting and pattern constants plus a candidate record that pairs a registry
 * snapshot document with its canonical evidence and two cost figures.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

final class V9EffectiveWorldgenRegistrySnapshotCompiler {

    /**
     * HexFormat is immutable and thread-safe, so one static instance can serve every caller.
     */
    private static final HexFormat HEX = HexFormat.of();
    private static final Pattern WINDOWS_ABSOLUTE_PATH = Pattern.compile("");
    private static final Pattern UNIX_ABSOLUTE_PATH = Pattern.compile("");
    private static final Pattern OBJECT_IDENTITY = Pattern.compile("");
    private static final Pattern HEX_IDENTITY = Pattern.compile("");

    /**
     * The two long cost figures are stored as given, with no range or sign check.
     */
    private record Candidate(SnapshotDocument document,
                             CanonicalEvidence canonicalEvidence,
                             long logicalWorkUnits,
                             long modeledOwnedPeakBytes) {

        /**
         * A null document or evidence throws NullPointerException with the given message before
         * any field is assigned.
         */
        private Candidate {
            Objects.requireNonNull(document, "immutable registry document");
            Objects.requireNonNull(canonicalEvidence, "canonical registry evidence");
        }
    }
}
