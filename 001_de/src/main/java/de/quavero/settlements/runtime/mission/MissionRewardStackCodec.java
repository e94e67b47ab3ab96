/*
 * Turns a single reward item stack into a frozen form, an item registry id plus a canonical byte
 * encoding of its component map, and back again. Anything that does not survive the round trip is
 * rejected. freeze encodes through DataComponentMap.CODEC with the player's registry context and
 * writes the resulting tag tree with canonicalTagBytes. It then calls thaw to prove the bytes
 * decode to an equal stack. thaw reverses the path and re-encodes to confirm the stored bytes were
 * already canonical. Both directions share the size, depth and node limits enforced by bound and
 * BoundedBytes.
 */
package de.quavero.settlements.runtime.mission;

import com.mojang.serialization.DataResult;

import de.morau.dtccore.api.mission.MissionRewardLimits;
import de.morau.dtccore.api.mission.MissionRewardReceipt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class MissionRewardStackCodec {
    private static final int MAGIC = 0x44544331; // DTC1
    /**
     * Cap of 65536 bytes on the whole envelope, also used as the read quota for each leaf tag.
     */
    private static final int LIMIT = 64 * 1024;
    /**
     * Caps on the number of tags in one tree and on its nesting depth, counted across the whole
     * tree by bound.
     */
    private static final int MAX_NODES = 4096;
    private static final int MAX_DEPTH = 64;

    private MissionRewardStackCodec() {
    }

    /**
     * Only a nonempty stack of count 1 is accepted, since the frozen form stores no count. The
     * closing thaw-and-compare rejects components whose encoding does not decode back to equal
     * values.
     */
    static MissionRewardReceipt.FrozenStack freeze(ServerPlayer player, ItemStack original) {
        if (original.isEmpty() || original.getCount() != 1) {
            throw new IllegalArgumentException("One nonempty reward prototype required");
        }
        strict(ItemStack.validateStrict(original));
        DataComponentMap components = original.immutableComponents();
        rejectTransient(components);
        RegistryOps<Tag> ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        Tag encoded = strict(DataComponentMap.CODEC.encodeStart(ops, components));
        byte[] bytes = canonicalTagBytes(encoded);
        MissionRewardReceipt.FrozenStack frozen = new MissionRewardReceipt.FrozenStack(
                BuiltInRegistries.ITEM.getKey(original.getItem()).toString(),
                new MissionRewardLimits.Bytes(bytes));
        ItemStack decoded = thaw(player, frozen);
        if (!ItemStack.matches(original, decoded)
                || !sameComponents(components, decoded.getComponents())) {
            throw new IllegalArgumentException("Reward components do not round-trip exactly");
        }
        return frozen;
    }

    /**
     * An unparsable id and an id absent from the item registry end in the same exception.
     * Re-encoding the parsed components must reproduce the stored bytes exactly.
     */
    static ItemStack thaw(ServerPlayer player, MissionRewardReceipt.FrozenStack frozen) {
        Identifier id = Identifier.tryParse(frozen.itemId());
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        if (item == null) throw new IllegalArgumentException("Frozen reward item is unavailable");
        RegistryOps<Tag> ops = player.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        byte[] bytes = frozen.components().copy();
        Tag encoded = readCanonicalTag(bytes);
        DataComponentMap components = strict(DataComponentMap.CODEC.parse(ops, encoded));
        rejectTransient(components);
        byte[] reencoded = canonicalTagBytes(strict(DataComponentMap.CODEC.encodeStart(ops, components)));
        if (!Arrays.equals(bytes, reencoded)) {
            throw new IllegalArgumentException("Frozen component representation changed during decode");
        }
        ItemStack stack = new ItemStack(item, 1);
        // Strips every component the new stack starts with, so after applyComponents it holds
        // exactly the frozen map and no default that map lacks. The key set is copied first
        // because removal changes it.
        for (DataComponentType<?> type : List.copyOf(stack.getComponents().keySet())) {
            @SuppressWarnings({"rawtypes", "unchecked"})
            DataComponentType<Object> removable = (DataComponentType) type;
            stack.remove(removable);
        }
        stack.applyComponents(components);
        strict(ItemStack.validateStrict(stack));
        // Confirms the installed map equals the decoded one and that the stack is still one
        // nonempty item.
        if (!sameComponents(components, stack.getComponents()) || stack.isEmpty() || stack.getCount() != 1) {
            throw new IllegalArgumentException("Frozen components were not installed exactly");
        }
        return stack;
    }

    /**
     * Runs on both freeze and thaw, so no transient component enters or leaves a stored reward.
     */
    private static void rejectTransient(DataComponentMap components) {
        if (components.keySet().stream().anyMatch(DataComponentType::isTransient)) {
            throw new IllegalArgumentException("Transient components cannot authorize a persistent reward");
        }
    }

    /**
     * Equal key sets and, for each key, equal values.
     */
    private static boolean sameComponents(DataComponentMap left, DataComponentMap right) {
        return left.keySet().equals(right.keySet()) && left.keySet().stream()
                .allMatch(type -> Objects.equals(left.get(type), right.get(type)));
    }

    /**
     * A DataResult carrying an error fails even if it also holds a partial result; a missing
     * result fails too.
     */
    private static <T> T strict(DataResult<T> result) {
        if (result.error().isPresent()) {
            throw new IllegalArgumentException("Component codec rejected a complete result");
        }
        return result.result().orElseThrow(() -> new IllegalArgumentException("Missing complete component value"));
    }

    /**
     * Writes the 4-byte magic and then the tree into a BoundedBytes buffer. The one-element array
     * is a node counter shared by the whole recursion. Size overflow throws
     * IllegalArgumentException from the buffer, which passes through the IOException catch
     * unchanged.
     */
    static byte[] canonicalTagBytes(Tag tag) {
        try {
            BoundedBytes bytes = new BoundedBytes();
            try (DataOutputStream data = new DataOutputStream(bytes)) {
                data.writeInt(MAGIC);
                writeTag(data, tag, 0, new int[]{0});
            }
            return bytes.toByteArray();
        } catch (IOException failure) {
            throw new IllegalArgumentException("Cannot encode bounded components", failure);
        }
    }

    /**
     * The 5-byte minimum is the magic plus one type byte. After parsing, leftover bytes are
     * refused, and the tree is re-encoded and compared, so only the one encoding writeTag would
     * produce is accepted.
     */
    static Tag readCanonicalTag(byte[] bytes) {
        if (bytes.length > LIMIT || bytes.length < 5) {
            throw new IllegalArgumentException("Invalid component envelope size");
        }
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (data.readInt() != MAGIC) throw new IllegalArgumentException("Unknown component envelope");
            Tag tag = readTag(data, 0, new int[]{0});
            if (data.available() != 0 || !Arrays.equals(bytes, canonicalTagBytes(tag))) {
                throw new IllegalArgumentException("Noncanonical or trailing component bytes");
            }
            return tag;
        } catch (IOException failure) {
            throw new IllegalArgumentException("Cannot decode bounded components", failure);
        }
    }

    /**
     * The counter is raised before the comparison, so the 4097th tag throws. The root is depth 0,
     * so 65 nesting levels fit.
     */
    private static void bound(int depth, int[] nodes) {
        if (depth > MAX_DEPTH || ++nodes[0] > MAX_NODES) {
            throw new IllegalArgumentException("Component tree exceeds bounds");
        }
    }

    /**
     * Compound keys are written sorted, so equal trees built in different insertion orders yield
     * identical bytes; list children keep their order. Leaf tags with ids outside 1 to 12 are
     * refused.
     */
    private static void writeTag(DataOutputStream data, Tag tag, int depth, int[] nodes) throws IOException {
        bound(depth, nodes);
        Objects.requireNonNull(tag);
        if (tag instanceof CompoundTag compound) {
            data.writeByte(10);
            data.writeInt(compound.size());
            for (String key : compound.keySet().stream().sorted().toList()) {
                data.writeUTF(key);
                writeTag(data, Objects.requireNonNull(compound.get(key)), depth + 1, nodes);
            }
            return;
        }
        if (tag instanceof ListTag list) {
            data.writeByte(9);
            data.writeInt(list.size());
            for (Tag child : list) writeTag(data, child, depth + 1, nodes);
            return;
        }
        byte type = tag.getId();
        if (type < 1 || type > 12) throw new IllegalArgumentException("Unsupported component tag");
        NbtIo.writeAnyTag(tag, data);
    }

    private static Tag readTag(DataInputStream data, int depth, int[] nodes) throws IOException {
        bound(depth, nodes);
        // Leaf tags are handed back to NbtIo including their type byte.
        data.mark(1);
        int type = data.readUnsignedByte();
        if (type == 10 || type == 9) {
            int count = data.readInt();
            // Refuses a count larger than the node budget still left before any child is read.
            // Example: with 4000 tags already counted, a count of 200 is refused because only 96
            // remain.
            if (count < 0 || count > MAX_NODES - nodes[0]) {
                throw new IllegalArgumentException("Invalid component child count");
            }
            if (type == 10) {
                CompoundTag compound = new CompoundTag();
                String previous = null;
                for (int i = 0; i < count; i++) {
                    String key = data.readUTF();
                    // Keys must strictly increase under String.compareTo, the order writeTag sorts
                    // by, which rejects both duplicates and reordering.
                    if (previous != null && previous.compareTo(key) >= 0) {
                        throw new IllegalArgumentException("Duplicate or unsorted component key");
                    }
                    compound.put(key, readTag(data, depth + 1, nodes));
                    previous = key;
                }
                return compound;
            }
            ListTag list = new ListTag();
            for (int i = 0; i < count; i++) list.add(readTag(data, depth + 1, nodes));
            return list;
        }
        if (type < 1 || type > 12) throw new IllegalArgumentException("Unknown component tag type");
        data.reset();
        // Each leaf read gets its own NbtAccounter quota of LIMIT bytes.
        return NbtIo.readAnyTag(data, NbtAccounter.create(LIMIT));
    }

    /**
     * Output buffer that throws once the total written would pass LIMIT bytes.
     */
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override
        public synchronized void write(int value) {
            if (count >= LIMIT) throw new IllegalArgumentException("Component envelope is too large");
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            // Summed in long so a huge length cannot overflow past the check. Example: 65000 bytes
            // held plus 1000 more exceeds 65536 and throws.
            if (length < 0 || (long) count + (long) length > LIMIT) {
                throw new IllegalArgumentException("Component envelope is too large");
            }
            super.write(bytes, offset, length);
        }
    }
}
