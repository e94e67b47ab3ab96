/*
 * Defines the fixed set of vanilla block states that the C3 road generator may place, and audits
 * that set. When the outer class initializes, it builds the declared allowlist of block ids and
 * audits it without touching the block registry: first the palette definition's ids, then nine
 * bridge and surface ids. The resolved block states live in a nested holder. Its static
 * initializer runs on first use of any resolved accessor or of bootstrap: it resolves the palette
 * through resolveDirect, guards each bridge state with ordinary, collects every state and audits
 * them, throwing IllegalStateException on any nonzero counter. appliesTo limits use to version 10
 * of the city generator.
 */
package de.quavero.settlements.runtime.worldgen.road;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.road.profile.VanillaRoadPalette;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Fixed C3 Vanilla road material catalog.
 *
 * <p>Registry-backed states are resolved lazily in a holder class; the declared
 * allowlist and its audit need no registry access.</p>
 */
public final class C3VanillaRoadMaterials
{
    /** Driving material family of the road palette. */
    public static final VanillaRoadPalette.DrivingFamily DRIVING_FAMILY =
            VanillaRoadPalette.DrivingFamily.POLISHED_ANDESITE;

    private static final VanillaRoadPalette.Definition DEFINITION =
            VanillaRoadPalette.definition(DRIVING_FAMILY);
    /**
     * Static fields initialize in textual order, so this must stay below DEFINITION, which it
     * reads. The audit on the next line in turn reads this list.
     */
    private static final List<String> DECLARED_STATE_IDS = buildDeclaredStateIds();
    private static final Audit DECLARED_AUDIT = declaredAudit(DECLARED_STATE_IDS);

    private C3VanillaRoadMaterials()
    {
    }

    /** Returns whether this generator is the supported C3 Vanilla generator. */
    public static boolean appliesTo(final ChunkGenerator generator)
    {
        // A null generator or any other generator type fails this pattern match and yields false.
        if (!(generator instanceof final DtcCityWorldV10ChunkGenerator cityGenerator))
        {
            return false;
        }
        return appliesToGeneratorVersion(cityGenerator.generatorVersion());
    }

    /** Only the C3 Vanilla `v10` generator version is supported. */
    public static boolean appliesToGeneratorVersion(final int generatorVersion)
    {
        return generatorVersion == 10;
    }

    public static VanillaRoadPalette.Definition definition()
    {
        return DEFINITION;
    }

    /**
     * Reading any ResolvedHolder field triggers the single holder initialization. If resolution or
     * the audit throws there, this first call fails with ExceptionInInitializerError, and later
     * calls fail with NoClassDefFoundError.
     */
    public static VanillaRoadPalette.Resolved<BlockState> palette()
    {
        return ResolvedHolder.PALETTE;
    }

    public static BlockState bridgeRailing()
    {
        return ResolvedHolder.BRIDGE_RAILING;
    }

    public static BlockState bridgeFallenDebris()
    {
        return ResolvedHolder.BRIDGE_FALLEN_DEBRIS;
    }

    public static List<BlockState> bridgeStructural()
    {
        return ResolvedHolder.BRIDGE_STRUCTURAL;
    }

    public static List<AuditedState> auditedStates()
    {
        return ResolvedHolder.AUDITED_STATES;
    }

    /**
     * Returns the exact fixed allowlist with no registry access.
     */
    public static List<String> declaredStateIds()
    {
        return DECLARED_STATE_IDS;
    }

    /**
     * Audits the fixed allowlist without resolving registry state.
     */
    public static Audit audit()
    {
        return DECLARED_AUDIT;
    }

    /**
     * Forces the single startup resolution and returns that immutable audit.
     */
    public static Audit bootstrap()
    {
        // AUDIT is the holder's last field, so once it is readable, every resolved state before it
        // has also been built and checked.
        return ResolvedHolder.AUDIT;
    }

    private static BlockState resolveDirect(final VanillaRoadPalette.StateSpec specification)
    {
        // Only these eight ids are accepted. Six map straight to Blocks constants, and the two
        // concrete ids go through a built-in registry lookup. Any other id in the palette
        // definition fails resolution with IllegalArgumentException.
        final BlockState base = switch (specification.blockId())
            {
                case "minecraft:polished_andesite" ->
                        Blocks.POLISHED_ANDESITE.defaultBlockState();
                case "minecraft:polished_andesite_slab" ->
                        Blocks.POLISHED_ANDESITE_SLAB.defaultBlockState();
                case "minecraft:polished_deepslate" ->
                        Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                case "minecraft:polished_deepslate_slab" ->
                        Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState();
                case "minecraft:smooth_stone" -> Blocks.SMOOTH_STONE.defaultBlockState();
                case "minecraft:smooth_stone_slab" ->
                        Blocks.SMOOTH_STONE_SLAB.defaultBlockState();
                case "minecraft:white_concrete", "minecraft:yellow_concrete" ->
                        resolveBuiltInOnce(specification.blockId());
                default -> throw new IllegalArgumentException(
                        "state escaped the fixed C3 Vanilla resolver: "
                                + specification.canonicalState());
            };

        BlockState state = base;
        // Any spec with a "type" property becomes a bottom slab, whatever value the spec gave. The
        // base block must have both the slab type and waterlogged properties, or setValue throws.
        // Waterlogged is forced to false because ordinary rejects any state whose fluid state is
        // not empty.
        if (specification.properties().containsKey("type"))
        {
            state = state.setValue(SlabBlock.TYPE, SlabType.BOTTOM)
                    .setValue(BlockStateProperties.WATERLOGGED, false);
        }
        return ordinary(specification.blockId(), state);
    }

    /**
     * The parsed id is looked up in the built-in block registry, and an absent id throws
     * IllegalStateException. This lookup happens only while the palette is being resolved.
     */
    private static BlockState resolveBuiltInOnce(final String blockId)
    {
        final Identifier identifier = Identifier.parse(blockId);
        final Block block = BuiltInRegistries.BLOCK.getOptional(identifier).orElseThrow(
                () -> new IllegalStateException(
                        "missing required C3 Vanilla road state " + blockId));
        return block.defaultBlockState();
    }

    /**
     * The id must be in the minecraft namespace, and the block must not carry a block entity or
     * fluid. For example, "minecraft:cobblestone" with its default state passes unchanged, while a
     * waterlogged slab fails the fluid check.
     */
    private static BlockState ordinary(final String id, final BlockState state)
    {
        if (!id.startsWith("minecraft:")
                || state.getBlock() instanceof EntityBlock
                || !state.getFluidState().isEmpty())
        {
            throw new IllegalStateException("unsafe C3 road emission state " + id);
        }
        return state;
    }

    private static List<AuditedState> auditedStatesOnce(
            final VanillaRoadPalette.Resolved<BlockState> palette,
            final BlockState bridgeRailing,
            final BlockState bridgeFallenDebris,
            final List<BlockState> bridgeStructural)
    {
        // Entries follow the palette's six roles first, then the bridge and surface states. The
        // four structural indices below must match the order of BRIDGE_STRUCTURAL in
        // ResolvedHolder.
        final ArrayList<AuditedState> states = new ArrayList<>();
        states.add(new AuditedState(DEFINITION.drivingFull().blockId(), palette.drivingFull()));
        states.add(new AuditedState(
                DEFINITION.drivingBottomSlab().blockId(),
                palette.drivingBottomSlab()));
        states.add(new AuditedState(DEFINITION.sidewalkFull().blockId(), palette.sidewalkFull()));
        states.add(new AuditedState(
                DEFINITION.sidewalkBottomSlab().blockId(),
                palette.sidewalkBottomSlab()));
        states.add(new AuditedState(DEFINITION.whiteMarking().blockId(), palette.whiteMarking()));
        states.add(new AuditedState(DEFINITION.yellowMarking().blockId(), palette.yellowMarking()));
        states.add(new AuditedState("minecraft:iron_bars", bridgeRailing));
        states.add(new AuditedState("minecraft:cobblestone", bridgeFallenDebris));
        // bridgeStructural needs at least four entries, or get throws IndexOutOfBoundsException.
        states.add(new AuditedState("minecraft:stone_bricks", bridgeStructural.get(0)));
        states.add(new AuditedState("minecraft:cracked_stone_bricks", bridgeStructural.get(1)));
        states.add(new AuditedState("minecraft:mossy_stone_bricks", bridgeStructural.get(2)));
        states.add(new AuditedState("minecraft:polished_andesite", bridgeStructural.get(3)));
        // These three surface states are built here directly and are not passed through ordinary,
        // so only auditOnce checks them.
        states.add(new AuditedState("minecraft:dirt_path", Blocks.DIRT_PATH.defaultBlockState()));
        states.add(new AuditedState("minecraft:coarse_dirt", Blocks.COARSE_DIRT.defaultBlockState()));
        states.add(new AuditedState("minecraft:sandstone", Blocks.SANDSTONE.defaultBlockState()));
        // List.copyOf returns an unmodifiable list and rejects null elements.
        return List.copyOf(states);
    }

    private static Audit auditOnce(final List<AuditedState> states)
    {
        int external = 0;
        int blockEntities = 0;
        int fluids = 0;
        // Each state is checked against three conditions independently, so one state can raise
        // more than one counter.
        for (final AuditedState state : states)
        {
            if (!state.blockId().startsWith("minecraft:"))
            {
                ++external;
            }
            if (state.state().getBlock() instanceof EntityBlock)
            {
                ++blockEntities;
            }
            if (!state.state().getFluidState().isEmpty())
            {
                ++fluids;
            }
        }
        // The ticker counter reuses the block-entity count, and the two hot-path counters are
        // fixed at zero. A single block-entity state therefore makes two counters nonzero.
        final Audit audit = new Audit(external, blockEntities, blockEntities, fluids, 0, 0);
        // Any nonzero counter fails the whole audit. For example, one id outside the minecraft
        // namespace gives external = 1, clean() returns false, and this throws.
        if (!audit.clean())
        {
            throw new IllegalStateException("unsafe C3 Vanilla road palette audit " + audit);
        }
        return audit;
    }

    private static List<String> buildDeclaredStateIds()
    {
        final ArrayList<String> ids = new ArrayList<>();
        // Palette ids come first, in definition order, followed by the fixed bridge and surface
        // ids. Duplicates are not removed, so an id present in both parts appears twice.
        DEFINITION.states().stream().map(VanillaRoadPalette.StateSpec::blockId).forEach(ids::add);
        ids.addAll(List.of(
                "minecraft:iron_bars",
                "minecraft:cobblestone",
                "minecraft:stone_bricks",
                "minecraft:cracked_stone_bricks",
                "minecraft:mossy_stone_bricks",
                "minecraft:polished_andesite",
                "minecraft:dirt_path",
                "minecraft:coarse_dirt",
                "minecraft:sandstone"));
        return List.copyOf(ids);
    }

    private static Audit declaredAudit(final List<String> stateIds)
    {
        // The stream count is a long and is narrowed to int.
        final int external = (int) stateIds.stream()
                .filter(id -> !id.startsWith("minecraft:"))
                .count();
        // Only the namespace check can fail here, because no block states are resolved, so the
        // other five counters are zero.
        final Audit audit = new Audit(external, 0, 0, 0, 0, 0);
        if (!audit.clean())
        {
            throw new IllegalStateException("external C3 road state in fixed allowlist "
                    + stateIds);
        }
        return audit;
    }

    /**
     * The JVM initializes this class on the first read of one of its static fields, which gives
     * one resolution under class-initialization locking. Its fields initialize top to bottom, and
     * each later field reads the ones above it.
     */
    private static final class ResolvedHolder
    {
        /**
         * resolveDirect is passed as the resolver for the definition's state specs.
         */
        private static final VanillaRoadPalette.Resolved<BlockState> PALETTE =
                VanillaRoadPalette.resolveOnce(DEFINITION, C3VanillaRoadMaterials::resolveDirect);
        private static final BlockState BRIDGE_RAILING =
                ordinary("minecraft:iron_bars", Blocks.IRON_BARS.defaultBlockState());
        private static final BlockState BRIDGE_FALLEN_DEBRIS =
                ordinary("minecraft:cobblestone", Blocks.COBBLESTONE.defaultBlockState());
        private static final List<BlockState> BRIDGE_STRUCTURAL = List.of(
                ordinary("minecraft:stone_bricks", Blocks.STONE_BRICKS.defaultBlockState()),
                ordinary(
                        "minecraft:cracked_stone_bricks",
                        Blocks.CRACKED_STONE_BRICKS.defaultBlockState()),
                ordinary(
                        "minecraft:mossy_stone_bricks",
                        Blocks.MOSSY_STONE_BRICKS.defaultBlockState()),
                ordinary("minecraft:polished_andesite", Blocks.POLISHED_ANDESITE.defaultBlockState()));
        /**
         * This reads the four fields above, so it must stay below them.
         */
        private static final List<AuditedState> AUDITED_STATES = auditedStatesOnce(
                PALETTE,
                BRIDGE_RAILING,
                BRIDGE_FALLEN_DEBRIS,
                BRIDGE_STRUCTURAL);
        /**
         * If this audit throws, holder initialization fails, and every resolved accessor then
         * fails as well.
         */
        private static final Audit AUDIT = auditOnce(AUDITED_STATES);
    }

    public record AuditedState(String blockId, BlockState state)
    {
        /**
         * Both components must be non-null, or the constructor throws IllegalArgumentException.
         */
        public AuditedState
        {
            if (blockId == null || state == null)
            {
                throw new IllegalArgumentException("audited road state must be complete");
            }
        }
    }

    /** Startup audit of the complete road state set. */
    public record Audit(
            int externalRoadStatesUsed,
            int blockEntityStatesUsed,
            int tickerStatesUsed,
            int fluidStatesUsed,
            int registryLookupsInEmissionHotpath,
            int shapeLookupsInEmissionHotpath)
    {
        /** Whether every audit counter is zero. */
        public boolean clean()
        {
            // A single nonzero counter among the six makes this false.
            return externalRoadStatesUsed == 0
                    && blockEntityStatesUsed == 0
                    && tickerStatesUsed == 0
                    && fluidStatesUsed == 0
                    && registryLookupsInEmissionHotpath == 0
                    && shapeLookupsInEmissionHotpath == 0;
        }
    }
}
