/*
 * Builds a four-cell door assembly of one block type: a two-high door leaf with a two-high
 * sidelight beside it, each cell told apart by PART. Each operation maps any cell back to the
 * lower door cell with origin, then derives all four cells with positions, so placement, toggling,
 * damage, drops and interaction protection act on the whole set. setPlacedBy fills the other three
 * cells after the lower door lands and rolls back if one is blocked. Removing a cell clears the
 * rest, guarded by a per-thread flag, and shapes come from static tables built once.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import de.morau.dtccore.blockhp.DamageStage;
import de.quavero.settlements.runtime.interaction.DoorInteractionBounds;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ExteriorSidelightDoorBlock extends HorizontalDirectionalBlock
    implements DoorInteractionBounds {
    public static final MapCodec<ExteriorSidelightDoorBlock> CODEC = simpleCodec(ExteriorSidelightDoorBlock::new);
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final EnumProperty<SidelightSide> SIDELIGHT = EnumProperty.create(
        "sidelight",
        SidelightSide.class
    );
    public static final EnumProperty<Part> PART = EnumProperty.create(
        "part",
        Part.class
    );
    /**
     * Kept equal across all four cells by applyDamageStage; isComplete requires it to match, and
     * it selects the door-leaf shape.
     */
    public static final EnumProperty<DoorDamageState> DAMAGE = EnumProperty.create(
        "damage",
        DoorDamageState.class
    );
    /**
     * Indexed by Direction.ordinal(), so vertical slots stay null. Must be declared before
     * LEAF_SHAPES, because buildLeafShapes reads it while the static fields initialize.
     */
    private static final VoxelShape[] PLANE_SHAPES = buildPlaneShapes();
    /**
     * Indexed as [leaf direction ordinal][0 lower, 1 upper][damage ordinal].
     */
    private static final VoxelShape[][][] LEAF_SHAPES = buildLeafShapes();
    /**
     * True while this class is itself clearing cells, so the removal callbacks fired by those
     * clears don't start another sweep over the same assembly.
     */
    private static final ThreadLocal<Boolean> REMOVING_ASSEMBLY = ThreadLocal.withInitial(
        () -> Boolean.FALSE
    );

    public ExteriorSidelightDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(OPEN, false)
            .setValue(SIDELIGHT, SidelightSide.RIGHT)
            .setValue(PART, Part.LOWER_DOOR)
            .setValue(DAMAGE, DoorDamageState.INTACT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The door faces back toward the placer: looking north gives facing SOUTH.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockState defaultState = defaultBlockState()
            .setValue(FACING, facing)
            .setValue(OPEN, false)
            .setValue(SIDELIGHT, SidelightSide.RIGHT)
            .setValue(PART, Part.LOWER_DOOR)
            .setValue(DAMAGE, DoorDamageState.INTACT);
        // All four cells are checked, including the clicked one. The sidelight is always RIGHT
        // here, meaning clockwise of facing; for facing NORTH it sits one block EAST. Any cell
        // that can't be replaced cancels placement.
        for (BlockPos position : positions(
            context.getClickedPos(),
            facing,
            SidelightSide.RIGHT
        ).values()) {
            if (!context.getLevel().getBlockState(position).canBeReplaced()) {
                return null;
            }
        }
        return defaultState;
    }

    @Override
    public void setPlacedBy(
        Level level,
        BlockPos position,
        BlockState state,
        LivingEntity placer,
        ItemStack stack
    ) {
        Map<Part, BlockPos> parts = positions(
            position,
            state.getValue(FACING),
            state.getValue(SIDELIGHT)
        );
        // The origin already holds the lower door, so only the other three cells are re-checked
        // before any are written.
        for (BlockPos target : parts.values()) {
            if (target.equals(position)) {
                continue;
            }
            if (!level.getBlockState(target).canBeReplaced()) {
                rollback(level, parts);
                return;
            }
        }

        // The loop writes cells in Part order. A false result from setBlock still counts as
        // success if the cell already holds the exact wanted state; otherwise it stops and
        // everything placed so far is rolled back.
        boolean placed = true;
        for (Map.Entry<Part, BlockPos> entry : parts.entrySet()) {
            BlockState part = state.setValue(PART, entry.getKey());
            if (level.setBlock(entry.getValue(), part, 530)) {
                continue;
            }
            placed = level.getBlockState(entry.getValue()).equals(part);
            if (!placed) {
                break;
            }
        }
        if (!placed) {
            rollback(level, parts);
            return;
        }
        // Neighbors are notified only once all four cells are in place.
        parts.values().forEach(part -> level.updateNeighborsAt(part, this));
    }

    @Override
    protected InteractionResult useWithoutItem(
        BlockState state,
        Level level,
        BlockPos position,
        Player player,
        BlockHitResult hit
    ) {
        // The client reports success without changing anything; the server does the toggle.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        BlockPos origin = origin(position, state);
        // A broken or mismatched assembly refuses to toggle, so a partial door never ends up with
        // cells in different OPEN states.
        if (!isComplete(level, origin, state)) {
            return InteractionResult.FAIL;
        }

        boolean open = !state.getValue(OPEN);
        Map<Part, BlockPos> parts = positions(
            origin,
            state.getValue(FACING),
            state.getValue(SIDELIGHT)
        );
        // Sidelight cells also get the new OPEN value, so all four stay equal for isComplete;
        // their shape ignores OPEN. Neighbors are notified once, after the loop.
        for (BlockPos target : parts.values()) {
            level.setBlock(
                target,
                level.getBlockState(target).setValue(OPEN, open),
                Block.UPDATE_CLIENTS
            );
        }
        // The pitch is randomized within [0.95, 1.05).
        level.playSound(
            null,
            origin,
            open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
            SoundSource.BLOCKS,
            1.0F,
            0.95F + level.getRandom().nextFloat() * 0.1F
        );
        level.gameEvent(
            player,
            open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE,
            origin
        );
        parts.values().forEach(part -> level.updateNeighborsAt(part, this));
        return InteractionResult.SUCCESS_SERVER;
    }

    @Override
    public BlockState playerWillDestroy(
        Level level,
        BlockPos position,
        BlockState state,
        Player player
    ) {
        // Breaking the lower door cell adds nothing here. Breaking any other cell in survival pops
        // one item of this block at the origin, so breaking the door from any cell yields an item.
        if (!level.isClientSide()
            && state.getValue(PART) != Part.LOWER_DOOR
            && !player.isCreative()) {
            Block.popResource(
                level,
                origin(position, state),
                new ItemStack(asItem())
            );
        }
        return super.playerWillDestroy(level, position, state, player);
    }

    @Override
    protected void onExplosionHit(
        BlockState state,
        ServerLevel level,
        BlockPos position,
        Explosion explosion,
        BiConsumer<ItemStack, BlockPos> drop
    ) {
        // The explosion is handled only through the origin cell and its current state, so the
        // assembly is processed once. If the origin is already gone, this cell contributes
        // nothing.
        BlockPos origin = origin(position, state);
        BlockState current = level.getBlockState(origin);
        if (current.is(this)) {
            super.onExplosionHit(current, level, origin, explosion, drop);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(
        BlockState state,
        ServerLevel level,
        BlockPos position,
        boolean movedByPiston
    ) {
        super.affectNeighborsAfterRemoval(
            state,
            level,
            position,
            movedByPiston
        );
        // Clears made by this method or rollback land here again; the flag makes those nested
        // calls return at once.
        if (REMOVING_ASSEMBLY.get()) {
            return;
        }
        // The origin comes from the removed state, because the world cell no longer holds it.
        BlockPos origin = origin(position, state);
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            for (BlockPos target : positions(
                origin,
                state.getValue(FACING),
                state.getValue(SIDELIGHT)
            ).values()) {
                // Only cells that still hold this block are cleared; any other block at those
                // positions is left alone.
                if (level.getBlockState(target).is(this)) {
                    level.setBlock(
                        target,
                        Blocks.AIR.defaultBlockState(),
                        35
                    );
                }
            }
        } finally {
            // Resetting in finally keeps an exception from leaving the flag stuck true, which
            // would turn off cleanup on this thread.
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    @Override
    protected VoxelShape getShape(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        // The outline and the collision use the same shape.
        return physicalShape(state);
    }

    @Override
    protected VoxelShape getCollisionShape(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        return physicalShape(state);
    }

    private static VoxelShape physicalShape(BlockState state) {
        return physicalShape(
            state.getValue(FACING),
            state.getValue(OPEN),
            state.getValue(SIDELIGHT),
            state.getValue(PART),
            state.getValue(DAMAGE)
        );
    }

    static VoxelShape physicalShape(
        Direction facing,
        boolean open,
        SidelightSide side,
        Part part,
        DoorDamageState damage
    ) {
        // Sidelight cells always use the closed plane for their facing, whatever OPEN or DAMAGE
        // hold.
        if (part.sidelight()) {
            return PLANE_SHAPES[facing.ordinal()];
        }
        // An open leaf swings toward the side away from the sidelight. Facing NORTH with RIGHT
        // gives offset EAST, whose opposite is WEST, so the open leaf becomes the WEST plane at x
        // 0 to 3.
        Direction leafDirection = open
            ? side.offset(facing).getOpposite()
            : facing;
        return LEAF_SHAPES[leafDirection.ordinal()][part.upper() ? 1 : 0][damage.ordinal()];
    }

    private static VoxelShape[] buildPlaneShapes() {
        // Sized for all six directions so an ordinal indexes it directly; only the four horizontal
        // slots are filled.
        VoxelShape[] shapes = new VoxelShape[Direction.values().length];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            shapes[direction.ordinal()] = facadePlane(direction);
        }
        return shapes;
    }

    private static VoxelShape[][][] buildLeafShapes() {
        VoxelShape[][][] shapes = new VoxelShape[Direction.values().length]
            [2]
            [DoorDamageState.values().length];
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int upper = 0; upper < 2; upper++) {
                for (DoorDamageState damage : DoorDamageState.values()) {
                    shapes[direction.ordinal()][upper][damage.ordinal()] =
                        damage == DoorDamageState.INTACT
                            ? PLANE_SHAPES[direction.ordinal()]
                            : damagedFrame(direction, upper == 1, damage);
                }
            }
        }
        return shapes;
    }

    private static VoxelShape facadePlane(Direction facing) {
        // Each case is a full-height slab three pixels thick against the cell's facing side; NORTH
        // spans z 0 to 3.
        return switch (facing) {
            case NORTH -> Block.box(0, 0, 0, 16, 16, 3);
            case SOUTH -> Block.box(0, 0, 13, 16, 16, 16);
            case WEST -> Block.box(0, 0, 0, 3, 16, 16);
            case EAST -> Block.box(13, 0, 0, 16, 16, 16);
            default -> Shapes.empty();
        };
    }

    private static VoxelShape damagedFrame(
        Direction facing,
        boolean upper,
        DoorDamageState damage
    ) {
        // Side posts fill 0 to start and end to 16 over full height, leaving a horizontal gap
        // between them. SMALL gives a gap of x 6 to 10 that runs from y 10 of the lower cell to y
        // 6 of the upper cell. Any other state gives x 4 to 12, from y 5 of the lower cell to y 11
        // of the upper cell.
        double start = damage == DoorDamageState.SMALL ? 6.0D : 4.0D;
        double end = damage == DoorDamageState.SMALL ? 10.0D : 12.0D;
        double lowerEnd = upper ? 0.0D : damage == DoorDamageState.SMALL ? 10.0D : 5.0D;
        double upperStart = upper ? damage == DoorDamageState.SMALL ? 6.0D : 11.0D : 16.0D;
        VoxelShape left = frameBox(facing, 0, 0, start, 16);
        VoxelShape right = frameBox(facing, end, 0, 16, 16);
        // Upper cells get lowerEnd 0 and lower cells get upperStart 16, so each cell builds only
        // the strip that belongs to it.
        VoxelShape bottom = lowerEnd <= 0.0D ? Shapes.empty()
            : frameBox(facing, start, 0, end, lowerEnd);
        VoxelShape top = upperStart >= 16.0D ? Shapes.empty()
            : frameBox(facing, start, upperStart, end, 16);
        return Shapes.or(left, right, bottom, top).optimize();
    }

    private static VoxelShape frameBox(
        Direction facing,
        double minHorizontal,
        double minVertical,
        double maxHorizontal,
        double maxVertical
    ) {
        // The horizontal range maps to x for NORTH and SOUTH and to z for WEST and EAST, with the
        // same three-pixel depth as facadePlane.
        return switch (facing) {
            case NORTH -> Block.box(
                minHorizontal,
                minVertical,
                0,
                maxHorizontal,
                maxVertical,
                3
            );
            case SOUTH -> Block.box(
                minHorizontal,
                minVertical,
                13,
                maxHorizontal,
                maxVertical,
                16
            );
            case WEST -> Block.box(
                0,
                minVertical,
                minHorizontal,
                3,
                maxVertical,
                maxHorizontal
            );
            case EAST -> Block.box(
                13,
                minVertical,
                minHorizontal,
                16,
                maxVertical,
                maxHorizontal
            );
            default -> Shapes.empty();
        };
    }

    @Override
    protected boolean isPathfindable(
        BlockState state,
        PathComputationType pathType
    ) {
        // Only open door cells count as passable; sidelight cells never do.
        return state.getValue(OPEN) && !state.getValue(PART).sidelight();
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns. SIDELIGHT is relative to facing, so the sidelight turns with the
        // door.
        return state.setValue(
            FACING,
            rotation.rotate(state.getValue(FACING))
        );
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState rotated = rotate(
            state,
            mirror.getRotation(state.getValue(FACING))
        );
        // A mirror reverses handedness, so any mirror other than NONE also swaps LEFT and RIGHT
        // after the facing is rotated.
        return mirror == Mirror.NONE
            ? rotated
            : rotated.setValue(
                SIDELIGHT,
                state.getValue(SIDELIGHT).opposite()
            );
    }

    @Override
    protected void createBlockStateDefinition(
        StateDefinition.Builder<Block, BlockState> builder
    ) {
        builder.add(FACING, OPEN, SIDELIGHT, PART, DAMAGE);
    }

    public BlockPos origin(BlockPos position, BlockState state) {
        // Upper cells step down one. Sidelight cells step against the sidelight offset. For facing
        // NORTH with RIGHT, an UPPER_SIDELIGHT at (5,65,0) goes down to (5,64,0), then WEST to
        // (4,64,0), which positions maps back to the same cells.
        BlockPos origin = state.getValue(PART).upper()
            ? position.below()
            : position;
        if (state.getValue(PART).sidelight()) {
            origin = origin.relative(state.getValue(SIDELIGHT)
                .offset(state.getValue(FACING))
                .getOpposite());
        }
        return origin;
    }

    public Map<Part, BlockPos> positions(
        BlockPos originPosition,
        Direction facing,
        SidelightSide sidelight
    ) {
        // An EnumMap iterates in Part declaration order, so the lower door is always written first
        // in setPlacedBy.
        EnumMap<Part, BlockPos> positions = new EnumMap<>(Part.class);
        BlockPos sidelightLower = originPosition.relative(sidelight.offset(facing));
        positions.put(Part.LOWER_DOOR, originPosition);
        positions.put(Part.UPPER_DOOR, originPosition.above());
        positions.put(Part.LOWER_SIDELIGHT, sidelightLower);
        positions.put(Part.UPPER_SIDELIGHT, sidelightLower.above());
        return positions;
    }

    @Override
    public List<BlockPos> protectedInteractionPositions(Level level, BlockPos position, BlockState state) {
        // Returns all four cells, not just the one clicked, as an unmodifiable copy.
        return List.copyOf(positions(
            origin(position, state),
            state.getValue(FACING),
            state.getValue(SIDELIGHT)
        ).values());
    }

    /**
     * The originState passed in (the clicked cell's state in useWithoutItem) is the reference.
     * Every cell must hold this block with the expected PART and the same FACING, SIDELIGHT, OPEN
     * and DAMAGE, or the check fails.
     */
    public boolean isComplete(Level level, BlockPos originPosition, BlockState originState) {
        for (Map.Entry<Part, BlockPos> entry : positions(
            originPosition,
            originState.getValue(FACING),
            originState.getValue(SIDELIGHT)
        ).entrySet()) {
            BlockState state = level.getBlockState(entry.getValue());
            if (!state.is(this)
                || state.getValue(PART) != entry.getKey()
                || state.getValue(FACING) != originState.getValue(FACING)
                || state.getValue(SIDELIGHT) != originState.getValue(SIDELIGHT)
                || state.getValue(OPEN) != originState.getValue(OPEN)
                || state.getValue(DAMAGE) != originState.getValue(DAMAGE)) {
                return false;
            }
        }
        return true;
    }

    public void applyDamageStage(
        ServerLevel level,
        BlockPos anyPosition,
        DamageStage stage
    ) {
        // Any cell can be passed in; if it isn't this block, nothing happens.
        BlockState state = level.getBlockState(anyPosition);
        if (!state.is(this)) {
            return;
        }
        DoorDamageState damage = DoorDamageState.from(stage);
        for (BlockPos position : positions(
            origin(anyPosition, state),
            state.getValue(FACING),
            state.getValue(SIDELIGHT)
        ).values()) {
            BlockState current = level.getBlockState(position);
            // Missing cells are skipped, and cells that already have the target damage are not
            // rewritten.
            if (current.is(this) && current.getValue(DAMAGE) != damage) {
                level.setBlock(
                    position,
                    current.setValue(DAMAGE, damage),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE
                );
            }
        }
    }

    private void rollback(Level level, Map<Part, BlockPos> parts) {
        // The flag stops the removal callbacks from launching a nested sweep. The origin cell is
        // included, so the lower door placed first is removed too. Foreign blocks are left
        // untouched.
        REMOVING_ASSEMBLY.set(Boolean.TRUE);
        try {
            for (BlockPos position : parts.values()) {
                if (level.getBlockState(position).is(this)) {
                    level.setBlock(
                        position,
                        Blocks.AIR.defaultBlockState(),
                        34
                    );
                }
            }
        } finally {
            REMOVING_ASSEMBLY.set(Boolean.FALSE);
        }
    }

    public enum SidelightSide implements StringRepresentable {
        LEFT("left"), RIGHT("right");

        private final String serializedName;

        SidelightSide(String serializedName) {
            this.serializedName = serializedName;
        }

        /**
         * RIGHT is clockwise of facing and LEFT is counterclockwise; for facing NORTH that is EAST
         * and WEST.
         */
        public Direction offset(Direction facing) {
            return this == RIGHT
                ? facing.getClockWise()
                : facing.getCounterClockWise();
        }

        public SidelightSide opposite() {
            return this == LEFT ? RIGHT : LEFT;
        }

        @Override
        public String getSerializedName() {
            return serializedName;
        }
    }

    /**
     * The upper and sidelight flags drive origin's offsets and shape selection.
     */
    public enum Part implements StringRepresentable {
        LOWER_DOOR(false, false, "lower_door"),
        UPPER_DOOR(true, false, "upper_door"),
        LOWER_SIDELIGHT(false, true, "lower_sidelight"),
        UPPER_SIDELIGHT(true, true, "upper_sidelight");

        private final boolean upper;
        private final boolean sidelight;
        private final String serializedName;

        Part(boolean upper, boolean sidelight, String serializedName) {
            this.upper = upper;
            this.sidelight = sidelight;
            this.serializedName = serializedName;
        }

        public boolean upper() {
            return upper;
        }

        public boolean sidelight() {
            return sidelight;
        }

        @Override
        public String getSerializedName() {
            return serializedName;
        }
    }
}
