/*
 * Writes a front and a rear state into a caller-supplied world, and either keeps both or restores
 * both earlier states. place checks its preconditions and records both cells. It then writes and
 * re-reads the front, and after that the rear. Any write that returns false, or that reads back a
 * different state, sends control to rollback. A failed rollback escapes as an
 * IllegalStateException instead of a result value.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import java.util.Objects;

/** Writes two-part templates atomically and rolls back partial state on error. */
public final class AtomicVehiclePlacer {
    private AtomicVehiclePlacer() {}

    public enum Result { PLACED, PRECONDITION_FAILED, ROLLED_BACK }

    /**
     * place counts a write as done only if read then returns a state equal to the written one
     * under Objects.equals.
     */
    public interface MutableWorld<S> {
        S read(RoadVehiclePlanner.Cell cell);
        boolean canReplace(RoadVehiclePlanner.Cell cell);
        boolean write(RoadVehiclePlanner.Cell cell, S state);
    }

    public static <S> Result place(
            MutableWorld<S> world,
            RoadVehiclePlanner.Cell front,
            S frontState,
            RoadVehiclePlanner.Cell rear,
            S rearState
    ) {
        Objects.requireNonNull(world, "world");
        Objects.requireNonNull(front, "front");
        Objects.requireNonNull(rear, "rear");
        Objects.requireNonNull(frontState, "front state");
        Objects.requireNonNull(rearState, "rear state");
        // If both parts share a cell, or either cell cannot be replaced, place fails before any
        // cell is read or written.
        if (front.equals(rear) || !world.canReplace(front) || !world.canReplace(rear)) {
            return Result.PRECONDITION_FAILED;
        }
        S oldFront = world.read(front);
        S oldRear = world.read(rear);
        if (!world.write(front, frontState) || !Objects.equals(world.read(front), frontState)) {
            rollback(world, front, oldFront, rear, oldRear);
            return Result.ROLLED_BACK;
        }
        // The rear is read again after the front write. If it already holds rearState, no second
        // write is made. If it no longer matches the recorded state, the front write changed it,
        // so both cells are restored.
        S current = world.read(rear);
        if (Objects.equals(current, rearState)) return Result.PLACED;
        if (!Objects.equals(current, oldRear)) {
            rollback(world, front, oldFront, rear, oldRear);
            return Result.ROLLED_BACK;
        }
        if (!world.write(rear, rearState) || !Objects.equals(world.read(rear), rearState)) {
            rollback(world, front, oldFront, rear, oldRear);
            return Result.ROLLED_BACK;
        }
        return Result.PLACED;
    }

    private static <S> void rollback(
            MutableWorld<S> world,
            RoadVehiclePlanner.Cell front,
            S oldFront,
            RoadVehiclePlanner.Cell rear,
            S oldRear
    ) {
        // Both restores are always attempted, rear first and then front, even when the first one
        // fails. The exception is thrown only after both tries.
        boolean rearRestored = world.write(rear, oldRear) && Objects.equals(world.read(rear), oldRear);
        boolean frontRestored = world.write(front, oldFront) && Objects.equals(world.read(front), oldFront);
        if (!frontRestored || !rearRestored) {
            throw new IllegalStateException("atomic vehicle rollback failed");
        }
    }
}
