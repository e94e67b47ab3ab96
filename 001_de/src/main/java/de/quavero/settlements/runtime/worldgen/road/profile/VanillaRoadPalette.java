/*
 * Defines the only block states Vanilla roads may use and turns them into caller-specific state
 * objects. definition picks one of two driving families and builds a Definition whose six
 * StateSpec values each pass a per-role allowlist. The Definition constructor also rejects a
 * driving full block and slab from different families. resolveOnce hands every StateSpec to a
 * caller-supplied StateResolver once and wraps the non-null results in a Resolved. Resolved picks
 * full block or bottom slab by the parity of a half-height and picks a marking block by color;
 * contractFingerprint gives a SHA-256 digest of the whole definition.
 */
package de.quavero.settlements.runtime.worldgen.road.profile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Fixed, separately versioned visual materials for Vanilla roads.
 * It carries no catalog, mod, or resource identifier. Each family
 * owns one full block and one bottom-half slab, and mixing families is
 * forbidden.
 */
public final class VanillaRoadPalette {
    /**
     * The Definition constructor checks this together with MINECRAFT_VERSION and rejects any other
     * pair, so a Definition exists only for this exact version pair.
     */
    public static final int PALETTE_VERSION = 1;
    public static final String MINECRAFT_VERSION = "26.1.2";
    /**
     * The only property set a slab role accepts, with exactly these two entries; a top or double
     * slab, a waterlogged slab, or any extra property fails validateAllowed. Map.of is immutable
     * and unordered, so equals compares content only.
     */
    private static final Map<String, String> BOTTOM_SLAB_PROPERTIES =
        Map.of("type", "bottom", "waterlogged", "false");

    private VanillaRoadPalette() {
    }

    /**
     * Pairs each full driving block with its own slab; Definition compares both ids against the
     * chosen constant, which is how mixed families are detected.
     */
    public enum DrivingFamily {
        POLISHED_ANDESITE("minecraft:polished_andesite",
            "minecraft:polished_andesite_slab"),
        POLISHED_DEEPSLATE("minecraft:polished_deepslate",
            "minecraft:polished_deepslate_slab");

        private final String fullBlockId;
        private final String bottomSlabId;

        DrivingFamily(String fullBlockId, String bottomSlabId) {
            this.fullBlockId = fullBlockId;
            this.bottomSlabId = bottomSlabId;
        }

        public String fullBlockId() {
            return fullBlockId;
        }

        public String bottomSlabId() {
            return bottomSlabId;
        }
    }

    /**
     * One constant per slot of a Definition. validateAllowed switches over all six as an
     * expression, so a new constant needs a new case there or the switch no longer compiles.
     */
    public enum Role {
        DRIVING_FULL,
        DRIVING_BOTTOM_SLAB,
        SIDEWALK_FULL,
        SIDEWALK_BOTTOM_SLAB,
        WHITE_MARKING,
        YELLOW_MARKING
    }

    public enum MarkingColor {
        WHITE,
        YELLOW
    }

    /**
     * Maps one validated StateSpec to the caller's state type S; resolveOnce treats a null return
     * as a missing state and fails.
     */
    @FunctionalInterface
    public interface StateResolver<S> {
        S resolve(StateSpec specification);
    }

    /**
     * One block state for one role, validated on construction, so every instance lies inside the
     * fixed allowlist.
     */
    public record StateSpec(
        Role role,
        String blockId,
        Map<String, String> properties
    ) {
        public StateSpec {
            role = Objects.requireNonNull(role, "Vanilla road state role");
            blockId = Objects.requireNonNull(blockId, "Vanilla road block id");
            // Copying through a TreeMap rejects a null key, Map.copyOf rejects null values, and
            // the stored map is immutable; Map.copyOf does not keep sorted order, so
            // canonicalState sorts again.
            properties = Map.copyOf(new TreeMap<>(Objects.requireNonNull(
                properties,
                "Vanilla road state properties"
            )));
            // Runs after the copy, so the allowlist sees the stored immutable properties.
            validateAllowed(role, blockId, properties);
        }

        /** Canonical block state string, with properties sorted by key. */
        public String canonicalState() {
            // An empty map yields the bare id, e.g. minecraft:smooth_stone; a slab yields
            // minecraft:smooth_stone_slab[type=bottom,waterlogged=false] because type sorts before
            // waterlogged.
            if (properties.isEmpty()) {
                return blockId;
            }
            StringBuilder result = new StringBuilder(blockId).append('[');
            boolean first = true;
            for (Map.Entry<String, String> property
                    : new TreeMap<>(properties).entrySet()) {
                // Commas go only between entries, never before the first or after the last.
                if (!first) {
                    result.append(',');
                }
                result.append(property.getKey())
                    .append('=')
                    .append(property.getValue());
                first = false;
            }
            return result.append(']').toString();
        }

        private static void validateAllowed(
            Role role,
            String blockId,
            Map<String, String> properties
        ) {
            // The namespace check runs before the role switch, so any id outside minecraft: fails
            // with its own message whatever the role.
            if (!blockId.startsWith("minecraft:")) {
                throw new IllegalArgumentException(
                    "external road state is forbidden: " + blockId
                );
            }
            // Each role accepts only its listed ids; full blocks and markings must have no
            // properties and slabs exactly BOTTOM_SLAB_PROPERTIES. A valid id under the wrong
            // role, such as minecraft:smooth_stone as DRIVING_FULL, is rejected here.
            boolean allowed = switch (role) {
                case DRIVING_FULL -> (blockId.equals("minecraft:polished_andesite")
                    || blockId.equals("minecraft:polished_deepslate"))
                    && properties.isEmpty();
                case DRIVING_BOTTOM_SLAB -> (blockId.equals("minecraft:polished_andesite_slab")
                    || blockId.equals("minecraft:polished_deepslate_slab"))
                    && properties.equals(BOTTOM_SLAB_PROPERTIES);
                case SIDEWALK_FULL -> blockId.equals("minecraft:smooth_stone")
                    && properties.isEmpty();
                case SIDEWALK_BOTTOM_SLAB -> blockId.equals("minecraft:smooth_stone_slab")
                    && properties.equals(BOTTOM_SLAB_PROPERTIES);
                case WHITE_MARKING -> blockId.equals("minecraft:white_concrete")
                    && properties.isEmpty();
                case YELLOW_MARKING -> blockId.equals("minecraft:yellow_concrete")
                    && properties.isEmpty();
            };
            if (!allowed) {
                throw new IllegalArgumentException(
                    "state is outside the fixed Vanilla road allowlist: "
                        + blockId
                );
            }
        }
    }

    /**
     * A complete palette: one state per role plus family and versions; the constructor rejects any
     * combination other than what definition builds.
     */
    public record Definition(
        int paletteVersion,
        String minecraftVersion,
        DrivingFamily drivingFamily,
        StateSpec drivingFull,
        StateSpec drivingBottomSlab,
        StateSpec sidewalkFull,
        StateSpec sidewalkBottomSlab,
        StateSpec whiteMarking,
        StateSpec yellowMarking
    ) {
        public Definition {
            // The version check comes first, so a wrong version fails before any state is
            // inspected; a null minecraftVersion fails here too, since equals is called on the
            // constant.
            if (paletteVersion != PALETTE_VERSION
                    || !MINECRAFT_VERSION.equals(minecraftVersion)) {
                throw new IllegalArgumentException(
                    "unsupported Vanilla road palette version"
                );
            }
            drivingFamily = Objects.requireNonNull(
                drivingFamily,
                "Vanilla road family"
            );
            // requireRole throws both for a null state and for a state in the wrong slot, e.g. a
            // WHITE_MARKING spec passed as yellowMarking.
            requireRole(drivingFull, Role.DRIVING_FULL);
            requireRole(drivingBottomSlab, Role.DRIVING_BOTTOM_SLAB);
            requireRole(sidewalkFull, Role.SIDEWALK_FULL);
            requireRole(sidewalkBottomSlab, Role.SIDEWALK_BOTTOM_SLAB);
            requireRole(whiteMarking, Role.WHITE_MARKING);
            requireRole(yellowMarking, Role.YELLOW_MARKING);
            // POLISHED_ANDESITE with minecraft:polished_deepslate_slab passes the allowlist for
            // each state but fails here.
            if (!drivingFull.blockId().equals(drivingFamily.fullBlockId())
                    || !drivingBottomSlab.blockId().equals(
                        drivingFamily.bottomSlabId()
                    )) {
                throw new IllegalArgumentException(
                    "mixed Vanilla driving families are forbidden"
                );
            }
        }

        /**
         * Fixed role order; contractFingerprint depends on it, so reordering changes every
         * fingerprint.
         */
        public List<StateSpec> states() {
            return List.of(
                drivingFull,
                drivingBottomSlab,
                sidewalkFull,
                sidewalkBottomSlab,
                whiteMarking,
                yellowMarking
            );
        }

        /**
         * Builds a header line such as 1|26.1.2|POLISHED_ANDESITE, then one ROLE|canonicalState
         * line per state, e.g.
         * DRIVING_BOTTOM_SLAB|minecraft:polished_andesite_slab[type=bottom,waterlogged=false]. It
         * returns the SHA-256 of that UTF-8 text as 64 lowercase hex characters, so equal
         * definitions give equal fingerprints and any change to version, family or state changes
         * it.
         */
        public String contractFingerprint() {
            StringBuilder canonical = new StringBuilder()
                .append(paletteVersion)
                .append('|')
                .append(minecraftVersion)
                .append('|')
                .append(drivingFamily.name())
                .append('\n');
            for (StateSpec state : states()) {
                canonical.append(state.role())
                    .append('|')
                    .append(state.canonicalState())
                    .append('\n');
            }
            try {
                return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(
                        canonical.toString().getBytes(StandardCharsets.UTF_8)
                    )
                );
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
        }

        private static void requireRole(StateSpec state, Role role) {
            if (state == null || state.role() != role) {
                throw new IllegalArgumentException(
                    "missing Vanilla road state role " + role
                );
            }
        }
    }

    /**
     * Builds the one Definition the constructor accepts for this family; only the driving states
     * depend on the family, while sidewalk and marking states are the same for both.
     */
    public static Definition definition(DrivingFamily family) {
        Objects.requireNonNull(family, "Vanilla road family");
        return new Definition(
            PALETTE_VERSION,
            MINECRAFT_VERSION,
            family,
            new StateSpec(Role.DRIVING_FULL, family.fullBlockId(), Map.of()),
            new StateSpec(
                Role.DRIVING_BOTTOM_SLAB,
                family.bottomSlabId(),
                BOTTOM_SLAB_PROPERTIES
            ),
            new StateSpec(
                Role.SIDEWALK_FULL,
                "minecraft:smooth_stone",
                Map.of()
            ),
            new StateSpec(
                Role.SIDEWALK_BOTTOM_SLAB,
                "minecraft:smooth_stone_slab",
                BOTTOM_SLAB_PROPERTIES
            ),
            new StateSpec(
                Role.WHITE_MARKING,
                "minecraft:white_concrete",
                Map.of()
            ),
            new StateSpec(
                Role.YELLOW_MARKING,
                "minecraft:yellow_concrete",
                Map.of()
            )
        );
    }

    /**
     * Calls the resolver once per role, in Java's left-to-right argument order: driving full,
     * driving slab, sidewalk full, sidewalk slab, white, yellow. An exception from the resolver
     * propagates and skips the remaining calls; a null result throws in required.
     */
    public static <S> Resolved<S> resolveOnce(
        Definition definition,
        StateResolver<S> resolver
    ) {
        Objects.requireNonNull(definition, "Vanilla road palette definition");
        Objects.requireNonNull(resolver, "Vanilla road state resolver");
        return new Resolved<>(
            definition,
            required(
                resolver.resolve(definition.drivingFull()),
                definition.drivingFull()
            ),
            required(
                resolver.resolve(definition.drivingBottomSlab()),
                definition.drivingBottomSlab()
            ),
            required(
                resolver.resolve(definition.sidewalkFull()),
                definition.sidewalkFull()
            ),
            required(
                resolver.resolve(definition.sidewalkBottomSlab()),
                definition.sidewalkBottomSlab()
            ),
            required(
                resolver.resolve(definition.whiteMarking()),
                definition.whiteMarking()
            ),
            required(
                resolver.resolve(definition.yellowMarking()),
                definition.yellowMarking()
            )
        );
    }

    /**
     * Checks each result right after its call, so the error names the specific canonical state
     * rather than the generic message of the Resolved constructor.
     */
    private static <S> S required(S resolved, StateSpec specification) {
        if (resolved == null) {
            throw new IllegalArgumentException(
                "missing required Vanilla road state "
                    + specification.canonicalState()
            );
        }
        return resolved;
    }

    public record Resolved<S>(
        Definition definition,
        S drivingFull,
        S drivingBottomSlab,
        S sidewalkFull,
        S sidewalkBottomSlab,
        S whiteMarking,
        S yellowMarking
    ) {
        /**
         * Repeats the null checks so a Resolved built directly, not through resolveOnce, still
         * holds six non-null states.
         */
        public Resolved {
            definition = Objects.requireNonNull(
                definition,
                "Vanilla road palette definition"
            );
            Objects.requireNonNull(drivingFull, "resolved driving full block");
            Objects.requireNonNull(drivingBottomSlab, "resolved driving bottom slab");
            Objects.requireNonNull(sidewalkFull, "resolved sidewalk full block");
            Objects.requireNonNull(sidewalkBottomSlab, "resolved sidewalk bottom slab");
            Objects.requireNonNull(whiteMarking, "resolved white marking");
            Objects.requireNonNull(yellowMarking, "resolved yellow marking");
        }

        /**
         * Even half-heights give the full block and odd ones the bottom slab. floorMod keeps
         * negatives consistent: halfY 4 gives full, while 3 and -1 give slab, where % would return
         * -1 for -1.
         */
        public S drivingSurfaceForHalfY(int halfY) {
            return Math.floorMod(halfY, 2) == 0
                ? drivingFull
                : drivingBottomSlab;
        }

        public S sidewalkSurfaceForHalfY(int halfY) {
            return Math.floorMod(halfY, 2) == 0
                ? sidewalkFull
                : sidewalkBottomSlab;
        }

        /**
         * A null color throws; WHITE returns the white marking and any other color the yellow one.
         */
        public S marking(MarkingColor color) {
            return Objects.requireNonNull(color, "road marking color")
                    == MarkingColor.WHITE
                ? whiteMarking
                : yellowMarking;
        }
    }
}
