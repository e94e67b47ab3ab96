// Stand-in for the game's class (see README: stubs/): what a running game test uses: its level, its origin, assertions
// (a failure throws) and tasks run after a delay.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<Delayed> delayed = new ArrayList<>();
    private long tick;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    /** A mock player uses the block at the relative position with an empty hand. */
    public void useBlock(BlockPos relative) {
        BlockPos pos = absolutePos(relative);
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(UUID.randomUUID(), "test-mock-player"), ClientInformation.createDefault());
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, true);
        level.getBlockState(pos).useWithoutItem(level, player, hit);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    public <N> void assertValueEqual(N expected, N actual, String valueName) {
        if (!Objects.equals(expected, actual)) {
            throw new GameTestAssertException("Expected " + valueName + " to be " + expected + ", but was " + actual);
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    /**
     * Empty here, so nothing records a pass; in the game this marks the running test as succeeded.
     */
    public void succeed() {
    }

    /** Succeeds when the check passes now; a failed check fails the test. */
    public void succeedIf(Runnable check) {
        // Checks once and throws at once on failure, while the game retries the check every tick
        // until it passes or times out.
        check.run();
        succeed();
    }

    public void runAfterDelay(long ticks, Runnable task) {
        delayed.add(new Delayed(tick + ticks, task));
    }

    /** Moves the test one tick on, running the tasks that are due. */
    public void tick() {
        tick++;
        for (Delayed task : List.copyOf(delayed)) {
            if (task.at() <= tick) {
                delayed.remove(task);
                task.task().run();
            }
        }
    }

    private record Delayed(long at, Runnable task) {
    }
}
