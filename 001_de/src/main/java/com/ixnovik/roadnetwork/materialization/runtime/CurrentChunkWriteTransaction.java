/*
 * Runs a batch of cell patches through a write port in three steps: check every patch, write them
 * in order, then let the caller accept the result. A port failure, a thrown exception or a refusal
 * undoes the cells written so far. Only a refusal after a full write also calls the caller's
 * rollback.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.WritePhase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a list of patches into one chunk as a unit. Every patch's expected state is checked before
 * the first write; a failed write or a refused post-apply check puts every written cell back to its
 * expected state, in reverse order.
 */
final class CurrentChunkWriteTransaction {
    private CurrentChunkWriteTransaction() {
    }

    /**
     * One cell: the state it must hold now ({@code expected}) and the state it gets. States are
     * block states; they are typed loosely because journals compare them by their roots.
     */
    record Patch(String dimension, int x, int y, int z, WritePhase phase, Object expected, Object replacement) {
        Patch {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(expected, "expected");
            Objects.requireNonNull(replacement, "replacement");
        }
    }

    enum Outcome {
        /** Written and accepted; the caller's marker changes are its own, so nothing is committed here. */
        APPLIED_UNCOMMITTED,
        /**
         * Also returned when a state is not a BlockState or the port does not accept the patch;
         * nothing was written.
         */
        REJECTED_EXPECTED_STATE,
        REJECTED_PORT,
        ROLLED_BACK
    }

    /**
     * writesAttempted counts the write that failed, so a failure on the third patch reports 3 with
     * two cells undone.
     */
    record Result(Outcome outcome, int writesAttempted) {
    }

    /** The caller's check after the writes; rollback runs only when a rollback happens after accept. */
    interface PostApply {
        boolean accept(Result result);

        void rollback(Result result);
    }

    static Result applyWithPostApply(NativeCurrentChunkWritePort port, List<Patch> patches, PostApply postApply) {
        for (Patch patch : patches) {
            // Every patch is checked before any write, so a rejection leaves the chunk untouched
            // and reports zero attempts.
            if (!(patch.expected() instanceof BlockState expected) || !(patch.replacement() instanceof BlockState)
                    || !port.accepts(patch) || !port.expectedHolds(patch.x(), patch.y(), patch.z(), expected)) {
                return new Result(Outcome.REJECTED_EXPECTED_STATE, 0);
            }
        }
        List<Patch> written = new ArrayList<>(patches.size());
        int attempted = 0;
        try {
            for (Patch patch : patches) {
                attempted++;
                if (!port.write(patch)) {
                    undo(port, written);
                    return new Result(Outcome.REJECTED_PORT, attempted);
                }
                written.add(patch);
            }
        } catch (RuntimeException exception) {
            undo(port, written);
            return new Result(Outcome.REJECTED_PORT, attempted);
        }
        Result applied = new Result(Outcome.APPLIED_UNCOMMITTED, attempted);
        boolean accepted;
        try {
            accepted = postApply.accept(applied);
        } catch (RuntimeException exception) {
            accepted = false;
        }
        if (accepted) {
            return applied;
        }
        // Undo happens before rollback is called, so the caller sees the cells already restored.
        undo(port, written);
        Result rolledBack = new Result(Outcome.ROLLED_BACK, attempted);
        postApply.rollback(rolledBack);
        return rolledBack;
    }

    private static void undo(NativeCurrentChunkWritePort port, List<Patch> written) {
        // Reverse order means that when two patches hit one cell, the earliest patch's restore
        // runs last.
        for (int index = written.size() - 1; index >= 0; index--) {
            port.restore(written.get(index));
        }
    }
}
