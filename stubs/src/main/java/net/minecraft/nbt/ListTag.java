// Stand-in for the game's class (see README: stubs/): an NBT list (mixed element types are wrapped when written).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private static final String WRAPPER_KEY = "";
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, Objects.requireNonNull(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void clear() {
        list.clear();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return index >= 0 && index < size() && get(index) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < size() ? get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public Optional<Double> getDouble(int index) {
        return index >= 0 && index < size() ? get(index).asDouble() : Optional.empty();
    }

    public double getDoubleOr(int index, double fallback) {
        return getDouble(index).orElse(fallback);
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return new ListTag(copy);
    }

    /** The one element type of this list, or compound when the types are mixed (elements are then wrapped). */
    byte elementType() {
        if (list.isEmpty()) {
            return TAG_END;
        }
        byte type = list.getFirst().getId();
        for (Tag tag : list) {
            if (tag.getId() != type) {
                return -1;
            }
        }
        return type;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte type = elementType();
        boolean wrap = type == -1;
        output.writeByte(wrap ? TAG_COMPOUND : type);
        output.writeInt(list.size());
        for (Tag tag : list) {
            // This stub wraps every element of a mixed list, compounds included; the game writes a
            // compound that is not itself a wrapper as it is. Unwrapping reads both forms back to
            // the same element.
            if (wrap) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                wrapper.write(output);
            } else {
                tag.write(output);
            }
        }
    }

    /** Undoes the wrapping of mixed lists. */
    static Tag unwrap(CompoundTag tag) {
        return tag.size() == 1 && tag.get(WRAPPER_KEY) != null ? tag.get(WRAPPER_KEY) : tag;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            out.append(i == 0 ? "" : ",").append(list.get(i));
        }
        return out.append(']').toString();
    }
}
