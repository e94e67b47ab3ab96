/*
 * Runs a cellar door as a single block type spread over twelve positions, two wide, three deep and
 * two high, with a PART property saying which position each block fills. Placement, toggling,
 * breaking, explosions and damage all work out the origin first and then use positions() to reach
 * every part. locateAssembly tries the twelve-part layout and then the eight-part legacy layout,
 * and a legacy match is upgraded before the door toggles. The thread-local REMOVING_ASSEMBLY flag
 * is shared by removal, rollback and upgrade, so that writing or clearing parts does not set off a
 * second removal of the whole assembly. Shapes and sweep positions come from
 * CellarBilcoDoorShapes.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.MapCodec;

import de.morau.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;

/**
 * A multi-block cellar bulkhead door.
 *
 * <p>The assembly is two blocks wide, three blocks deep (front, middle, back) and
 * two blocks high, giving twelve parts. All parts share facing, open and damage
 * state. The lower-front-left part is the origin of the assembly. Removing any
 * part removes the whole assembly; a thread-local guard prevents reentrant
 * removal while the assembly itself is being changed. Older saves may still hold
 * the eight-part layout without the middle row; such assemblies are upgraded on
 * use.</p>
 */
public abstract class CellarBilcoDoorBlock extends HorizontalDirectionalBlock implements DoorInteractionBounds {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * PART is the only property that differs between the twelve blocks; FACING, OPEN and DAMAGE
     * are written to every part and checked against the origin by isComplete and matchesLayout.
     */
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.create("damage", DoorDamageState.class);
    /**
     * Per-thread flag read by affectNeighborsAfterRemoval; while it is true, removing a part does
     * not clear the other parts. rollback and the removal path reset it to false, while
     * upgradeLegacyAssembly restores whatever value it found.
     */
    private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(() -> Boolean.FALSE);

    protected CellarBilcoDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(PART, Part.LOWER_FRONT_LEFT)
                .setValue(DAMAGE, DoorDamageState.INTACT));
    }

    /** Material-specific open sound. */
    protected abstract SoundEvent openSound();

    /** Material-specific close sound. */
    protected abstract SoundEvent closeSound();

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placer, and the clicked position becomes the origin
        // (LOWER_FRONT_LEFT).
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState state = this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(OPEN, false)
                .setValue(PART, Part.LOWER_FRONT_LEFT)
                .setValue(DAMAGE, DoorDamageState.INTACT);
        // All twelve positions, the clicked one included, must be replaceable; returning null
        // cancels the placement.
        for (BlockPos target : this.positions(context.getClickedPos(), facing).values()) {
            if (!context.getLevel().getBlockState(target).canBeReplaced()) {
                return null;
            }
        }
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // pos is the origin because getStateForPlacement always sets PART to LOWER_FRONT_LEFT.
        // Example, facing north from (0,64,0): right is east and depth is south, so
        // LOWER_MIDDLE_RIGHT lands at (1,64,1) and UPPER_BACK_LEFT at (0,65,2).
        Map<Part, BlockPos> targets = this.positions(pos, state.getValue(FACING));
        // Every position other than the placed block itself must still be free.
        for (BlockPos target : targets.values()) {
            if (!target.equals(pos) && !level.getBlockState(target).canBeReplaced()) {
                // rollback clears every position holding this block, the just-placed origin
                // included, so no partial door remains.
                this.rollback(level, targets);
                return;
            }
        }
        // placed is only recomputed when setBlock returns false, and the loop stops at the first
        // position left in a different state.
        boolean placed = true;
        for (Map.Entry<Part, BlockPos> entry : targets.entrySet()) {
            // The EnumMap yields LOWER_FRONT_LEFT first, and that position already holds exactly
            // partState, which is where setBlock can return false without any failure.
            BlockState partState = state.setValue(PART, entry.getKey());
            if (!level.setBlock(entry.getValue(), partState, 530)) {
                // setBlock can report failure although the state is already in
                // place; only a differing state counts as a failed placement.
                placed = level.getBlockState(entry.getValue()).equals(partState);
                if (!placed) {
                    break;
                }
            }
        }
        if (!placed) {
            this.rollback(level, targets);
        } else {
            // Neighbors are notified only once all twelve parts are in place.
            targets.values().forEach(target -> level.updateNeighborsAt(target, this));
        }
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The server owns the toggle.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // removed is false, so the clicked part itself must match the layout too.
        AssemblyLayout layout = this.locateAssembly(level, pos, state, false);
        BlockPos origin = layout.origin();
        BlockState originState = level.getBlockState(origin);
        // An old layout is upgraded first; if that fails the interaction does nothing.
        if (layout.legacy() && !this.upgradeLegacyAssembly(level, origin, originState)) {
            return InteractionResult.FAIL;
        }
        // Re-read so the checks below see the world after any upgrade.
        originState = level.getBlockState(origin);
        // locateAssembly falls back to the twelve-part origin even when nothing matches, so this
        // confirms the door is really whole before toggling; a partial assembly fails.
        if (!originState.is(this) || !this.isComplete(level, origin, originState)) {
            return InteractionResult.FAIL;
        }
        Direction facing = originState.getValue(FACING);
        boolean opening = !originState.getValue(OPEN);
        // Parts are written with client updates only; neighbor updates are sent in one pass after
        // every part has changed.
        int updateFlags = Block.UPDATE_CLIENTS;
        // All parts toggle to the same state at once; opening requires a clear sweep.
        if (opening && !this.hasClearOpeningSweep(level, origin, facing)) {
            return InteractionResult.FAIL;
        }
        for (BlockPos target : this.positions(origin, facing).values()) {
            BlockState current = level.getBlockState(target);
            // isComplete has confirmed that every position holds this block, so each current state
            // carries the OPEN property.
            level.setBlock(target, current.setValue(OPEN, opening), updateFlags);
        }
        // The sound plays once at the origin with volume 1.05 and a pitch between 0.82 and 0.90.
        level.playSound(null, origin, opening ? this.openSound() : this.closeSound(), SoundSource.BLOCKS, 1.05F,
                0.82F + level.getRandom().nextFloat() * 0.08F);
        level.gameEvent(player, opening ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, origin);
        positions(origin, facing).values().forEach(target -> level.updateNeighborsAt(target, this));
        // The client returned SUCCESS earlier; the server reports SUCCESS_SERVER after the toggle.
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Whether every position swept by the opening door has an empty collision
     * shape.
     */
    public boolean hasClearOpeningSweep(Level level, BlockPos origin, Direction facing) {
        // Any block with a non-empty collision shape blocks the sweep, so grass-like blocks pass
        // but a solid block or another door part does not; the first blocker is logged at debug
        // level and ends the check.
        for (BlockPos target : this.openingSweepPositions(origin, facing)) {
            BlockState state = level.getBlockState(target);
            if (!state.getCollisionShape(level, target).isEmpty()) {
                LOGGER.debug("Bilco opening sweep blocked at {} by {} (origin={}, facing={})",
                        target, state, origin, facing);
                return false;
            }
        }
        return true;
    }

    /** The positions swept by the door while opening. */
    public List<BlockPos> openingSweepPositions(BlockPos origin, Direction facing) {
        // protectedInteractionPositions adds this same list while the door is closed, so
        // protection and the opening check cover the same blocks.
        return CellarBilcoDoorShapes.openingSweepPositions(origin, facing);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Survival removal from a non-origin part drops one item at the origin part.
        if (!level.isClientSide() && state.getValue(PART) != Part.LOWER_FRONT_LEFT && !player.isCreative()) {
            BlockPos origin = this.locateAssembly(level, pos, state, false).origin();
            Block.popResource(level, origin, new ItemStack(this.asItem()));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos,
            Explosion explosion, BiConsumer<ItemStack, BlockPos> dropConsumer) {
        // Explosions are handled once, at the origin part, so each part does not drop separately.
        BlockPos origin = this.locateAssembly(level, pos, state, false).origin();
        BlockState originState = level.getBlockState(origin);
        if (originState.is(this)) {
            super.onExplosionHit(originState, level, origin, explosion, dropConsumer);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // super runs first so the broken block's own neighbor handling happens before the rest of
        // the assembly is cleared.
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Removing one part removes the rest of the assembly; the guard stops the
        // removal of those parts from recursing.
        if (!REMOVING_ASSEMBLY.get()) {
            // removed is true because the anchor already holds its new state; matchesLayout skips
            // that position, and the legacy flag decides whether eight or twelve positions are
            // cleared.
            AssemblyLayout layout = this.locateAssembly(level, pos, state, true);
            BlockPos origin = layout.origin();
            // Raised before clearing, so the affectNeighborsAfterRemoval calls fired for each
            // cleared part run only their super step.
            REMOVING_ASSEMBLY.set(true);
            try {
                Map<Part, BlockPos> positions = layout.legacy()
                        ? this.legacyPositions(origin, state.getValue(FACING))
                        : this.positions(origin, state.getValue(FACING));
                for (BlockPos target : positions.values()) {
                    // Only positions that still hold this block are cleared, so other blocks at
                    // fallback positions are left alone.
                    if (level.getBlockState(target).is(this)) {
                        level.setBlock(target, Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_ALL);
                    }
                }
            } finally {
                REMOVING_ASSEMBLY.set(false);
            }
        }
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision both come from physicalShape, so what can be targeted matches what
        // blocks movement for each part, facing, open and damage state.
        return physicalShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return physicalShape(state);
    }

    private static VoxelShape physicalShape(BlockState state) {
        return CellarBilcoDoorShapes.physical(
                state.getValue(PART), state.getValue(FACING), state.getValue(OPEN), state.getValue(DAMAGE));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        Part part = state.getValue(PART);
        // A closed door is never pathfindable; an open one is, except for the two upper back
        // parts.
        return state.getValue(OPEN) && (!part.upper() || !part.back());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; PART is relative to facing, so each part keeps its role.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = this.rotate(state, mirror.getRotation(state.getValue(FACING)));
        // Mirroring reverses handedness, so after the rotation derived from the facing each part
        // swaps sides, for example LOWER_BACK_LEFT becomes LOWER_BACK_RIGHT.
        return mirror == Mirror.NONE ? rotated : rotated.setValue(PART, state.getValue(PART).swapWidth());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, PART, DAMAGE);
    }

    /**
     * The lower/front/left block of the assembly that contains the given part.
     * The left/right sense rotates with the facing.
     */
    public BlockPos origin(BlockPos pos, BlockState state) {
        // Reverses positions(): down one if upper, forward along facing by the depth offset, and
        // one step counter-clockwise if right. Example facing north: LOWER_BACK_RIGHT at (1,64,2)
        // moves north by 2 to (1,64,0), then west to (0,64,0).
        Part part = state.getValue(PART);
        Direction facing = state.getValue(FACING);
        BlockPos target = pos;
        if (part.upper()) {
            target = target.below();
        }
        if (part.depthOffset() > 0) {
            target = target.relative(facing, part.depthOffset());
        }
        if (part.right()) {
            target = target.relative(facing.getCounterClockWise());
        }
        return target;
    }

    /** Positions of all twelve parts for an assembly whose origin is {@code origin}. */
    public Map<Part, BlockPos> positions(BlockPos origin, Direction facing) {
        // The EnumMap iterates in Part declaration order, so callers write the origin first and
        // the lower row before the upper row.
        Map<Part, BlockPos> positions = new EnumMap<>(Part.class);
        Direction right = facing.getClockWise();
        Direction depth = facing.getOpposite();
        for (Part part : Part.values()) {
            BlockPos target = origin;
            if (part.right()) {
                target = target.relative(right);
            }
            if (part.depthOffset() > 0) {
                target = target.relative(depth, part.depthOffset());
            }
            if (part.upper()) {
                target = target.above();
            }
            positions.put(part, target);
        }
        return positions;
    }

    /** All part positions, plus the opening sweep while the door is closed. */
    @Override
    public List<BlockPos> protectedInteractionPositions(Level level, BlockPos pos, BlockState state) {
        AssemblyLayout layout = this.locateAssembly(level, pos, state, false);
        BlockPos origin = layout.origin();
        BlockState originState = level.getBlockState(origin);
        // If the origin does not hold this block, the clicked state's facing and open values are
        // used instead.
        Direction facing = originState.is(this) ? originState.getValue(FACING) : state.getValue(FACING);
        boolean closed = !(originState.is(this) ? originState.getValue(OPEN) : state.getValue(OPEN));
        // The LinkedHashSet drops sweep positions that repeat part positions and keeps the parts
        // first; the returned list cannot be modified.
        Set<BlockPos> protectedPositions = new LinkedHashSet<>(this.positions(origin, facing).values());
        if (closed) {
            protectedPositions.addAll(this.openingSweepPositions(origin, facing));
        }
        return List.copyOf(protectedPositions);
    }

    /** The older eight-part layout without the middle row, kept to upgrade old saves. */
    Map<Part, BlockPos> legacyPositions(BlockPos origin, Direction facing) {
        // Unlike positions(), back parts sit one block behind the origin rather than two, and
        // middle parts are skipped, leaving eight entries.
        Map<Part, BlockPos> positions = new EnumMap<>(Part.class);
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        for (Part part : Part.values()) {
            if (part.middle()) {
                continue;
            }
            BlockPos target = origin;
            if (part.right()) {
                target = target.relative(right);
            }
            if (part.back()) {
                target = target.relative(back);
            }
            if (part.upper()) {
                target = target.above();
            }
            positions.put(part, target);
        }
        return positions;
    }

    /** True when every part is present with the origin's facing, open and damage state. */
    public boolean isComplete(Level level, BlockPos origin, BlockState originState) {
        // Unlike matchesLayout, this skips no position and compares all twelve against the
        // origin's own state; a missing part or any mismatch makes it false.
        for (Map.Entry<Part, BlockPos> entry
                : this.positions(origin, originState.getValue(FACING)).entrySet()) {
            BlockState member = level.getBlockState(entry.getValue());
            if (!member.is(this)
                    || member.getValue(PART) != entry.getKey()
                    || member.getValue(FACING) != originState.getValue(FACING)
                    || member.getValue(OPEN) != originState.getValue(OPEN)
                    || member.getValue(DAMAGE) != originState.getValue(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    /** Writes the damage state mapped from {@code stage} to every part of the assembly. */
    public void applyDamageStage(ServerLevel level, BlockPos anyPart, DamageStage stage) {
        // A position not holding this block is ignored.
        BlockState state = level.getBlockState(anyPart);
        if (!state.is(this)) {
            return;
        }
        DoorDamageState mapped = DoorDamageState.from(stage);
        // The origin is derived from the part's own state with the twelve-part arithmetic rather
        // than through locateAssembly; positions that do not hold this block, or already hold the
        // mapped state, are skipped.
        for (BlockPos target : this.positions(this.origin(anyPart, state), state.getValue(FACING)).values()) {
            BlockState partState = level.getBlockState(target);
            if (partState.is(this) && partState.getValue(DAMAGE) != mapped) {
                // Written with client updates and a known shape only.
                level.setBlock(target, partState.setValue(DAMAGE, mapped),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /**
     * Rebuilds a complete old eight-part assembly into the twelve-part layout.
     * New positions must be replaceable; on failure the previous states are restored.
     */
    boolean upgradeLegacyAssembly(Level level, BlockPos origin, BlockState state) {
        Direction facing = state.getValue(FACING);
        Map<Part, BlockPos> legacy = this.legacyPositions(origin, facing);
        // All eight legacy parts must match state exactly, with no position skipped.
        if (!this.matchesLayout(level, legacy, state, null)) {
            return false;
        }

        Map<Part, BlockPos> current = this.positions(origin, facing);
        Map<BlockPos, BlockState> original = new LinkedHashMap<>();
        // A new position passes if it already holds the desired part, belongs to the legacy set
        // (it will be overwritten), or is replaceable. Example facing north from (0,64,0): the old
        // back row at z=1 becomes the middle row, and z=2 must be free.
        for (Map.Entry<Part, BlockPos> entry : current.entrySet()) {
            BlockState occupant = level.getBlockState(entry.getValue());
            BlockState expected = state.setValue(PART, entry.getKey());
            boolean preserveAsLegacyMember = legacy.containsValue(entry.getValue());
            if (!occupant.equals(expected) && !preserveAsLegacyMember && !occupant.canBeReplaced()) {
                return false;
            }
            // Every previous state is recorded, air included, so a failed upgrade can put the old
            // blocks back.
            original.put(entry.getValue(), occupant);
        }

        // The guard covers the rewrites and any restore, so replacing or clearing parts here
        // cannot start a removal of the whole assembly.
        boolean previousRemoval = REMOVING_ASSEMBLY.get();
        REMOVING_ASSEMBLY.set(true);
        boolean changed = true;
        boolean complete;
        try {
            for (Map.Entry<Part, BlockPos> entry : current.entrySet()) {
                BlockState desired = state.setValue(PART, entry.getKey());
                // The front row and any position already correct are skipped.
                if (level.getBlockState(entry.getValue()).equals(desired)) {
                    continue;
                }
                // Same rule as setPlacedBy: a false setBlock fails only if the position ends up in
                // a different state.
                if (!level.setBlock(entry.getValue(), desired, 530)
                        && !level.getBlockState(entry.getValue()).equals(desired)) {
                    changed = false;
                    break;
                }
            }
            // Restore every previous state before the removal guard is released.
            complete = changed & this.isComplete(level, origin, state);
            if (!complete) {
                // Restores the recorded states with drops suppressed, so new parts return to air
                // and old members to their legacy part values.
                original.forEach((pos, previous) -> level.setBlock(pos, previous,
                        Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_CLIENTS));
            }
        } finally {
            REMOVING_ASSEMBLY.set(previousRemoval);
        }
        if (complete) {
            // Neighbors are notified only after success and after the guard has been restored.
            current.values().forEach(pos -> level.updateNeighborsAt(pos, this));
        }
        return complete;
    }

    /**
     * Tries the twelve-part origin first, then the legacy one. Example: a legacy LOWER_BACK_LEFT
     * at (0,64,1) facing north gives a twelve-part origin of (0,64,-1), which does not match, and
     * a legacy origin of (0,64,0), which does.
     */
    private AssemblyLayout locateAssembly(Level level, BlockPos anchor, BlockState anchorState, boolean removed) {
        BlockPos removedPos = removed ? anchor : null;
        Direction facing = anchorState.getValue(FACING);
        BlockPos currentOrigin = this.origin(anchor, anchorState);
        if (this.matchesLayout(level, this.positions(currentOrigin, facing), anchorState, removedPos)) {
            return new AssemblyLayout(currentOrigin, false);
        }
        BlockPos legacyOrigin = this.legacyOrigin(anchor, anchorState);
        if (legacyOrigin != null
                && this.matchesLayout(level, this.legacyPositions(legacyOrigin, facing), anchorState, removedPos)) {
            return new AssemblyLayout(legacyOrigin, true);
        }
        // Neither layout matches: fall back to the current layout's origin and
        // let callers validate it.
        return new AssemblyLayout(currentOrigin, false);
    }

    private BlockPos legacyOrigin(BlockPos anchor, BlockState state) {
        Part part = state.getValue(PART);
        // Legacy assemblies have no middle row, so a middle part cannot belong to one.
        if (part.middle()) {
            return null;
        }
        Direction facing = state.getValue(FACING);
        BlockPos origin = anchor;
        if (part.upper()) {
            origin = origin.below();
        }
        if (part.back()) {
            // Legacy back parts are one block behind the origin, so only one step is taken toward
            // facing.
            origin = origin.relative(facing);
        }
        if (part.right()) {
            origin = origin.relative(facing.getCounterClockWise());
        }
        return origin;
    }

    private boolean matchesLayout(
            Level level, Map<Part, BlockPos> layout, BlockState expected, BlockPos removedPos) {
        for (Map.Entry<Part, BlockPos> entry : layout.entrySet()) {
            if (entry.getValue().equals(removedPos)) {
                continue;
            }
            BlockState occupant = level.getBlockState(entry.getValue());
            if (!occupant.is(this)
                    || occupant.getValue(PART) != entry.getKey()
                    || occupant.getValue(FACING) != expected.getValue(FACING)
                    || occupant.getValue(OPEN) != expected.getValue(OPEN)
                    || occupant.getValue(DAMAGE) != expected.getValue(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    private void rollback(Level level, Map<Part, BlockPos> positions) {
        // Raised so that clearing parts does not trigger the removal cascade; it ends false
        // whatever it held before.
        REMOVING_ASSEMBLY.set(true);
        try {
            for (BlockPos target : positions.values()) {
                if (level.getBlockState(target).is(this)) {
                    level.setBlock(target, Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
                }
            }
        } finally {
            REMOVING_ASSEMBLY.set(false);
        }
    }

    /** Metal bilco door with iron trapdoor sounds. */
    public static final class Metal extends CellarBilcoDoorBlock {
        /**
         * The codec rebuilds the block from its properties and is what codec() returns.
         */
        public static final MapCodec<Metal> CODEC = simpleCodec(Metal::new);

        public Metal(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected SoundEvent openSound() {
            return SoundEvents.IRON_TRAPDOOR_OPEN;
        }

        @Override
        protected SoundEvent closeSound() {
            return SoundEvents.IRON_TRAPDOOR_CLOSE;
        }
    }

    /** Wooden bilco door with wooden trapdoor sounds. */
    public static final class Wood extends CellarBilcoDoorBlock {
        /**
         * The codec rebuilds the block from its properties and is what codec() returns.
         */
        public static final MapCodec<Wood> CODEC = simpleCodec(Wood::new);

        public Wood(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        protected SoundEvent openSound() {
            return SoundEvents.WOODEN_TRAPDOOR_OPEN;
        }

        @Override
        protected SoundEvent closeSound() {
            return SoundEvents.WOODEN_TRAPDOOR_CLOSE;
        }
    }

    /**
     * The twelve values cover each combination of height, depth and side once; the serialized
     * names are the stored values of the part property.
     */
    public enum Part implements StringRepresentable {
        LOWER_FRONT_LEFT(false, Depth.FRONT, false, "lower_front_left"),
        LOWER_FRONT_RIGHT(false, Depth.FRONT, true, "lower_front_right"),
        LOWER_MIDDLE_LEFT(false, Depth.MIDDLE, false, "lower_middle_left"),
        LOWER_MIDDLE_RIGHT(false, Depth.MIDDLE, true, "lower_middle_right"),
        LOWER_BACK_LEFT(false, Depth.BACK, false, "lower_back_left"),
        LOWER_BACK_RIGHT(false, Depth.BACK, true, "lower_back_right"),
        UPPER_FRONT_LEFT(true, Depth.FRONT, false, "upper_front_left"),
        UPPER_FRONT_RIGHT(true, Depth.FRONT, true, "upper_front_right"),
        UPPER_MIDDLE_LEFT(true, Depth.MIDDLE, false, "upper_middle_left"),
        UPPER_MIDDLE_RIGHT(true, Depth.MIDDLE, true, "upper_middle_right"),
        UPPER_BACK_LEFT(true, Depth.BACK, false, "upper_back_left"),
        UPPER_BACK_RIGHT(true, Depth.BACK, true, "upper_back_right");

        private final boolean upper;
        private final Depth depth;
        private final boolean right;
        private final String serializedName;

        Part(boolean upper, Depth depth, boolean right, String serializedName) {
            this.upper = upper;
            this.depth = depth;
            this.right = right;
            this.serializedName = serializedName;
        }

        public boolean upper() {
            return this.upper;
        }

        public boolean back() {
            return this.depth == Depth.BACK;
        }

        public boolean middle() {
            return this.depth == Depth.MIDDLE;
        }

        public Depth depth() {
            return this.depth;
        }

        /**
         * 0, 1 or 2 blocks behind the front row, used by positions() and origin(); legacyPositions
         * and legacyOrigin use back() instead.
         */
        public int depthOffset() {
            return this.depth.offset();
        }

        public boolean right() {
            return this.right;
        }

        /** The part with the same height and depth on the other side. */
        public Part swapWidth() {
            // A linear search for the value that differs only in right; each of the twelve values
            // has one, so the throw below is reached only if that pairing were broken.
            for (Part part : values()) {
                if (part.upper == this.upper && part.depth == this.depth && part.right != this.right) {
                    return part;
                }
            }
            throw new IllegalStateException("Missing mirrored Bilco part for " + this);
        }

        @Override
        public String getSerializedName() {
            return this.serializedName;
        }
    }

    public enum Depth {
        /**
         * Offsets are counted in blocks along the direction opposite to the facing.
         */
        FRONT(0),
        MIDDLE(1),
        BACK(2);

        private final int offset;

        Depth(int offset) {
            this.offset = offset;
        }

        public int offset() {
            return this.offset;
        }
    }

    /**
     * The origin found by locateAssembly, plus whether it matched the eight-part legacy layout.
     */
    private record AssemblyLayout(BlockPos origin, boolean legacy) {
    }
}
