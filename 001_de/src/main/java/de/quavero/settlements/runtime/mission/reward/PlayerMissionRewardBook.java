/*
 * Holds, immutably, the open reward receipts of one player in one epoch as a window of at most two
 * consecutive sequence numbers after closedThrough. Every mutator checks the caller's expected
 * revision, builds a changed slot list and passes it back through the private constructor, which
 * re-checks every frontier rule, so a rejected change throws and the old book stays in use. accept
 * appends sequence lastAllocated + 1. The per-receipt transitions go through change, which
 * delegates to a MissionRewardReceipt method and then drops terminal receipts from the front,
 * advancing closedThrough. restoreVerified rebuilds a stored book under the same checks.
 */
package de.quavero.settlements.runtime.mission.reward;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Bounded two-slot reward book per player and epoch: only a selected head receipt
 * may be followed by one further accepted mission.
 */
public final class PlayerMissionRewardBook {
  private final UUID player;
  private final UUID epoch;
  /**
   * Counter the caller must quote as expected on every mutator; it advances once per effective
   * change, because change returns this when the receipt comes back unchanged.
   */
  private final long revision;
  /**
   * Highest sequence already closed and removed; slot i always holds sequence closedThrough + i +
   * 1.
   */
  private final long closedThrough;
  /**
   * Highest sequence ever issued; lastAllocated - closedThrough is the slot count, from 0 to 2.
   */
  private final long lastAllocated;
  private final List<MissionRewardReceipt> slots;

  private PlayerMissionRewardBook(
      UUID player,
      UUID epoch,
      long revision,
      long closedThrough,
      long lastAllocated,
      List<MissionRewardReceipt> slots
  ) {
    this.player = Objects.requireNonNull(player);
    this.epoch = Objects.requireNonNull(epoch);
    // Window check: with closedThrough 5, lastAllocated may only be 5, 6 or 7.
    if (revision < 0L
        || closedThrough < 0L
        || lastAllocated < closedThrough
        || lastAllocated - closedThrough > 2L) {
      throw new IllegalArgumentException("Invalid bounded sequence frontier");
    }
    this.slots = List.copyOf(slots);
    // Each sequence inside the window must still be held, so a gap means a lost receipt.
    if (this.slots.size() != lastAllocated - closedThrough) {
      throw new IllegalArgumentException("Missing sequence or tombstone");
    }
    HashSet<UUID> missions = new HashSet<>();
    int selected = 0;
    for (int i = 0; i < this.slots.size(); i++) {
      MissionRewardReceipt receipt = this.slots.get(i);
      MissionRewardReceipt.Key key = receipt.key();
      if (!player.equals(key.player())
          || !epoch.equals(key.epoch())
          || key.sequence() != closedThrough + i + 1L
          || !missions.add(key.mission())) {
        throw new IllegalArgumentException("Wrong owner, sequence or duplicate open mission");
      }
      // A present payload marks a selected reward; only the head may carry one, since select
      // accepts only sequence closedThrough + 1.
      if (receipt.payload().isPresent()) {
        selected++;
        if (i != 0) {
          throw new IllegalArgumentException("Following slot cannot already be selected");
        }
      }
    }
    // A second slot may exist only behind a selected head, matching the rule accept enforces.
    if (this.slots.size() == 2 && this.slots.getFirst().payload().isEmpty()) {
      throw new IllegalArgumentException("Two active missions cannot share the receipt frontier");
    }
    // A terminal head would already have been popped by change, so a book holding one is not in
    // its closed-up form.
    if (selected > 1 || (!this.slots.isEmpty() && this.slots.getFirst().terminal())) {
      throw new IllegalArgumentException("Noncanonical receipt frontier");
    }
    // An APPLYING receipt must leave at least one revision above the book's current one for a
    // later step such as lockUncertain.
    if (revision == Long.MAX_VALUE && this.slots.stream().anyMatch(slot ->
        slot.physicalState() == MissionRewardReceipt.PhysicalState.APPLYING)) {
      throw new IllegalArgumentException("Applying receipt requires a remaining book revision");
    }
    this.revision = revision;
    this.closedThrough = closedThrough;
    this.lastAllocated = lastAllocated;
  }

  /**
   * Starts a book with no sequences at revision 0, so the first accept issues sequence 1.
   */
  public static PlayerMissionRewardBook verifiedEmpty(UUID player, UUID epoch) {
    return new PlayerMissionRewardBook(player, epoch, 0, 0, 0, List.of());
  }

  /**
   * Rebuilds a stored book; every constructor check applies, so inconsistent stored data throws
   * IllegalArgumentException.
   */
  public static PlayerMissionRewardBook restoreVerified(
      UUID player,
      UUID epoch,
      long revision,
      long closed,
      long allocated,
      List<MissionRewardReceipt> slots
  ) {
    return new PlayerMissionRewardBook(player, epoch, revision, closed, allocated, slots);
  }

  public UUID player() { return player; }

  public UUID epoch() { return epoch; }

  public long revision() { return revision; }

  public long closedThrough() { return closedThrough; }

  public long lastAllocated() { return lastAllocated; }

  public List<MissionRewardReceipt> slots() { return slots; }

  /**
   * Maps a key to its slot by offset: with closedThrough 5 and lastAllocated 7, sequence 7 reads
   * slots[1]. The range checks run before the lookup, so the index is always 0 or 1. The final
   * equality catches a different mission sitting on the same sequence.
   */
  public MissionRewardReceipt receipt(MissionRewardReceipt.Key key) {
    Objects.requireNonNull(key);
    if (!player.equals(key.player()) || !epoch.equals(key.epoch())) {
      throw new IllegalStateException("Wrong receipt owner or epoch");
    }
    if (key.sequence() <= closedThrough) {
      throw new IllegalStateException("Closed sequence cannot be paid again");
    }
    if (key.sequence() > lastAllocated) {
      throw new IllegalStateException("Sequence was never accepted");
    }
    MissionRewardReceipt receipt = slots.get((int) (key.sequence() - closedThrough - 1L));
    if (!receipt.key().equals(key)) {
      throw new IllegalStateException("Mission was relabeled on an existing sequence");
    }
    return receipt;
  }

  /**
   * Opens a new sequence for mission only when the book is empty or holds just a selected head,
   * which keeps at most one unselected receipt open; incrementExact throws rather than wrapping at
   * Long.MAX_VALUE.
   */
  public PlayerMissionRewardBook accept(
      long expected,
      UUID mission,
      MissionRewardReceipt.Binding binding
  ) {
    MissionRewardLimits.expectedRevision(revision, expected);
    Objects.requireNonNull(mission);
    Objects.requireNonNull(binding);
    if (slots.size() == 2) {
      throw new IllegalStateException("Receipt capacity exhausted");
    }
    if (!slots.isEmpty() && slots.getFirst().payload().isEmpty()) {
      throw new IllegalStateException(
          "Earlier mission is still active; only a selected reward may retain the first slot"
      );
    }
    if (slots.stream().anyMatch(receipt -> receipt.key().mission().equals(mission))) {
      throw new IllegalStateException("Mission already has an unresolved sequence");
    }
    long sequence = Math.incrementExact(lastAllocated);
    long next = MissionRewardLimits.nextRevision(revision);
    ArrayList<MissionRewardReceipt> changed = new ArrayList<>(slots);
    changed.add(MissionRewardReceipt.accepted(
        new MissionRewardReceipt.Key(player, epoch, sequence, mission),
        binding
    ));
    return new PlayerMissionRewardBook(player, epoch, next, closedThrough, sequence, changed);
  }

  public PlayerMissionRewardBook ready(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionRewardReceipt.Offer offer
  ) {
    return change(expected, key, receipt -> receipt.ready(receiptRevision, offer));
  }

  public PlayerMissionRewardBook select(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      int source,
      MissionRewardReceipt.FrozenStack item,
      MissionRewardReceipt.FrozenStack currency
  ) {
    // Validates the key first, so owner and range errors are reported before the head check.
    receipt(key);
    if (key.sequence() != closedThrough + 1L) {
      throw new IllegalStateException("Earlier reward must close before selection");
    }
    return change(
        expected,
        key,
        receipt -> receipt.select(receiptRevision, source, item, currency)
    );
  }

  public PlayerMissionRewardBook abort(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision
  ) {
    return change(expected, key, receipt -> receipt.abort(receiptRevision));
  }

  public PlayerMissionRewardBook reserveXp(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      long targetRevision
  ) {
    return change(
        expected,
        key,
        receipt -> receipt.reserveXp(receiptRevision, targetRevision)
    );
  }

  public PlayerMissionRewardBook recordXp(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionRewardReceipt.XpCompletion completion
  ) {
    return change(
        expected,
        key,
        receipt -> receipt.recordXp(receiptRevision, completion)
    );
  }

  public PlayerMissionRewardBook pendingCapacity(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision
  ) {
    return change(expected, key, receipt -> receipt.pendingCapacity(receiptRevision));
  }

  public PlayerMissionRewardBook beginPhysical(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision
  ) {
    requireCompletionRevisionRoom();
    return change(expected, key, receipt -> receipt.beginPhysical(receiptRevision));
  }

  public PlayerMissionRewardBook beginPhysical(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionPhysicalProgress.Channel channel
  ) {
    requireCompletionRevisionRoom();
    return change(
        expected,
        key,
        receipt -> receipt.beginPhysical(receiptRevision, channel)
    );
  }

  public PlayerMissionRewardBook recordPhysical(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionPhysicalProgress.Completion completion
  ) {
    return change(
        expected,
        key,
        receipt -> receipt.recordPhysical(receiptRevision, completion)
    );
  }

  public PlayerMissionRewardBook delivered(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionRewardLimits.Bytes deliveredDigest
  ) {
    return change(
        expected,
        key,
        receipt -> receipt.delivered(receiptRevision, key, deliveredDigest)
    );
  }

  public PlayerMissionRewardBook lockUncertain(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision
  ) {
    return change(expected, key, receipt -> receipt.lockUncertain(receiptRevision));
  }

  public PlayerMissionRewardBook project(
      long expected,
      MissionRewardReceipt.Key key,
      long receiptRevision,
      MissionRewardReceipt.ProjectionCompletion completion
  ) {
    return change(
        expected,
        key,
        receipt -> receipt.project(receiptRevision, completion)
    );
  }

  /**
   * If the head was left APPLYING, it is moved through lockUncertain at the head's own revision;
   * otherwise the same book is returned after the revision check.
   */
  public PlayerMissionRewardBook holdInterruptedPhysical(long expected) {
    MissionRewardLimits.expectedRevision(revision, expected);
    if (!slots.isEmpty()
        && slots.getFirst().physicalState()
        == MissionRewardReceipt.PhysicalState.APPLYING) {
      MissionRewardReceipt head = slots.getFirst();
      return lockUncertain(expected, head.key(), head.revision());
    }
    return this;
  }

  /**
   * Only the checks inside nextRevision matter here, because the result is discarded. The two
   * nested calls test the revision after the begin step as well as the begin step itself.
   */
  private void requireCompletionRevisionRoom() {
    MissionRewardLimits.nextRevision(MissionRewardLimits.nextRevision(revision));
  }

  /**
   * Common path for single-receipt transitions. An operator returning the same instance is a no-op
   * and yields this without a revision bump. Otherwise the slot is replaced and terminal receipts
   * are popped from the front: with closedThrough 4 and slots [5 terminal, 6 open], the result has
   * closedThrough 5 and slots [6].
   */
  private PlayerMissionRewardBook change(
      long expected,
      MissionRewardReceipt.Key key,
      UnaryOperator<MissionRewardReceipt> change
  ) {
    MissionRewardLimits.expectedRevision(revision, expected);
    MissionRewardReceipt current = receipt(key);
    MissionRewardReceipt changed = change.apply(current);
    if (changed == current) {
      return this;
    }
    long next = MissionRewardLimits.nextRevision(revision);
    ArrayList<MissionRewardReceipt> updated = new ArrayList<>(slots);
    updated.set((int) (key.sequence() - closedThrough - 1L), changed);
    long closed = closedThrough;
    // The loop stops at the first non-terminal receipt, so a terminal second slot behind an open
    // head stays until the head also closes.
    while (!updated.isEmpty() && updated.getFirst().terminal()) {
      closed = updated.removeFirst().key().sequence();
    }
    return new PlayerMissionRewardBook(
        player,
        epoch,
        next,
        closed,
        lastAllocated,
        updated
    );
  }
}
