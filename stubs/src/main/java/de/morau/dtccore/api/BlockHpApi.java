// Stand-in for the core mod b7_core (see README: stubs/): block HP. Damage and repair act on the
// master block (multi-block doors register a resolver); HP records live in the chunk's
// BLOCK_DAMAGE attachment, visual adapters get the new stage, and a block at 0 HP breaks.
package de.morau.dtccore.api;

import de.morau.dtccore.blockhp.BlockMaterial;
import de.morau.dtccore.blockhp.ChunkDamageData;
import de.morau.dtccore.blockhp.DamageStage;
import de.morau.dtccore.registry.ModAttachments;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * snapshot, damage and repair first map the position to a master: a registered resolver for the
 * block's id wins, else the upper half of a plain door maps to the block below, else the position
 * itself. HP lives in the master's chunk attachment, keyed by the packed position, and no record
 * means full HP from the profile that BlockMaterial.classify derives from the block id's path.
 * damage and repair store the new HP and call the block's visual adapter only when the stage
 * changes; damage reaching 0 (5 HP hit by 4 × 1.5 gives -1, clamped to 0) drops the record and
 * destroys the block without drops.
 */
public final class BlockHpApi {
    private static final Map<Identifier, MasterResolver> MASTERS = new ConcurrentHashMap<>();
    private static final Map<Identifier, VisualStateAdapter> VISUALS = new ConcurrentHashMap<>();

    private BlockHpApi() {
    }

    public enum DamageKind { MELEE, PROJECTILE, EXPLOSION, TOOL }

    public record Profile(BlockMaterial material, int maxHp) {
    }

    public record Snapshot(BlockPos master, Profile profile, int currentHp, DamageStage stage) {
    }

    @FunctionalInterface
    public interface MasterResolver {
        BlockPos master(ServerLevel level, BlockPos partPos, BlockState state);
    }

    @FunctionalInterface
    public interface VisualStateAdapter {
        void apply(ServerLevel level, BlockPos master, DamageStage stage);
    }

    @FunctionalInterface
    public interface DamageFlagsAdapter {
        int flags(ServerLevel level, BlockPos master, BlockState state);
    }

    public static void registerMasterResolver(Identifier blockId, MasterResolver resolver) {
        MASTERS.put(Objects.requireNonNull(blockId, "blockId"), Objects.requireNonNull(resolver, "resolver"));
    }

    public static void registerVisualStateAdapter(Identifier blockId, VisualStateAdapter adapter) {
        VISUALS.put(Objects.requireNonNull(blockId, "blockId"), Objects.requireNonNull(adapter, "adapter"));
    }

    public static void registerDamageFlagsAdapter(Identifier blockId, DamageFlagsAdapter adapter) {
    }

    public static Optional<Snapshot> snapshot(ServerLevel level, BlockPos position) {
        BlockPos master = master(level, position);
        ChunkDamageData data = level.getChunkAt(master).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        if (data == null) {
            return Optional.empty();
        }
        Profile profile = profile(level.getBlockState(master));
        return data.currentHp(master.asLong())
                .map(hp -> new Snapshot(master, profile, hp, DamageStage.of(hp, profile.maxHp())));
    }

    /** Applies amount × multiplier damage; returns the state afterwards (empty once the block broke). */
    public static Optional<Snapshot> damage(ServerLevel level, BlockPos position, double amount, double multiplier,
            DamageKind kind, Entity source) {
        Objects.requireNonNull(kind, "kind");
        if (!Double.isFinite(amount) || !Double.isFinite(multiplier) || amount <= 0 || multiplier <= 0) {
            return snapshot(level, position);
        }
        BlockPos master = master(level, position);
        BlockState state = level.getBlockState(master);
        if (state.isAir()) {
            return Optional.empty();
        }
        Profile profile = profile(state);
        ChunkDamageData data = level.getChunkAt(master).getData(ModAttachments.BLOCK_DAMAGE.get());
        int before = data.currentHp(master.asLong()).orElse(profile.maxHp());
        int after = (int) Math.max(0L, Math.round(before - amount * multiplier));
        if (after == 0) {
            data.remove(master.asLong());
            level.destroyBlock(master, false);
            return Optional.empty();
        }
        data.set(master.asLong(), after);
        updateVisual(level, master, state, DamageStage.of(before, profile.maxHp()), DamageStage.of(after, profile.maxHp()));
        return snapshot(level, master);
    }

    /** Restores up to hp; a block back at full HP loses its record. Returns the HP restored. */
    public static int repair(ServerLevel level, BlockPos position, int hp) {
        BlockPos master = master(level, position);
        ChunkDamageData data = level.getChunkAt(master).getExistingDataOrNull(ModAttachments.BLOCK_DAMAGE.get());
        if (data == null || hp <= 0) {
            return 0;
        }
        Optional<Integer> current = data.currentHp(master.asLong());
        if (current.isEmpty()) {
            return 0;
        }
        BlockState state = level.getBlockState(master);
        Profile profile = profile(state);
        int after = (int) Math.min(profile.maxHp(), (long) current.get() + hp);
        if (after >= profile.maxHp()) {
            data.remove(master.asLong());
        } else {
            data.set(master.asLong(), after);
        }
        updateVisual(level, master, state, DamageStage.of(current.get(), profile.maxHp()),
                DamageStage.of(after, profile.maxHp()));
        return after - current.get();
    }

    private static void updateVisual(ServerLevel level, BlockPos master, BlockState state, DamageStage before,
            DamageStage after) {
        VisualStateAdapter adapter = VISUALS.get(id(state));
        if (adapter != null && before != after) {
            adapter.apply(level, master, after);
        }
    }

    private static BlockPos master(ServerLevel level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        MasterResolver resolver = MASTERS.get(id(state));
        BlockPos master = resolver == null ? null : resolver.master(level, position, state);
        if (master == null && state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            // Both halves of a plain door share the lower half's record.
            master = position.below();
        }
        return master == null ? position.immutable() : master.immutable();
    }

    private static Profile profile(BlockState state) {
        BlockMaterial material = BlockMaterial.classify(id(state).getPath());
        return new Profile(material, material.maxHp());
    }

    private static Identifier id(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }
}
