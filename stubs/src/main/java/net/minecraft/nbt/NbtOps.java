// Stand-in for the game's class (see README: stubs/): lets codecs read and write NBT tags.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag end -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.value());
            case ShortTag s -> outOps.createShort(s.value());
            case IntTag i -> outOps.createInt(i.value());
            case LongTag l -> outOps.createLong(l.value());
            case FloatTag f -> outOps.createFloat(f.value());
            case DoubleTag d -> outOps.createDouble(d.value());
            case StringTag s -> outOps.createString(s.value());
            case ByteArrayTag a -> outOps.createByteBuffer(ByteBuffer.wrap(a.getAsArray()));
            case IntArrayTag a -> outOps.createList(Arrays.stream(a.getAsArray()).mapToObj(outOps::createInt));
            case LongArrayTag a -> outOps.createList(Arrays.stream(a.getAsArray()).mapToObj(outOps::createLong));
            case ListTag list -> outOps.createList(list.stream().map(tag -> convertTo(outOps, tag)));
            case CompoundTag compound -> outOps.createMap(compound.keySet().stream()
                    .map(key -> Pair.of(outOps.createString(key), convertTo(outOps, compound.get(key)))));
            default -> throw new IllegalStateException("Unknown tag " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * Only nothing or a ListTag can be merged into here; the game's NbtOps also appends to byte,
     * int and long array tags and keeps their array type.
     */
    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list instanceof EndTag) {
            ListTag created = new ListTag();
            created.add(value);
            return DataResult.success(created);
        }
        if (list instanceof ListTag existing) {
            ListTag copy = new ListTag(new java.util.ArrayList<>(existing));
            copy.add(value);
            return DataResult.success(copy);
        }
        return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        if (!(key instanceof StringTag name)) {
            return DataResult.error(() -> "key is not a string: " + key, map);
        }
        CompoundTag copy = map instanceof CompoundTag compound ? shallowCopy(compound) : new CompoundTag();
        copy.put(name.value(), value);
        return DataResult.success(copy);
    }

    private static CompoundTag shallowCopy(CompoundTag compound) {
        CompoundTag copy = new CompoundTag();
        compound.forEach(copy::put);
        return copy;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag compound) {
            return DataResult.success(compound.entrySet().stream()
                    .map(entry -> Pair.of((Tag) StringTag.valueOf(entry.getKey()), entry.getValue())));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach(pair -> compound.put(((StringTag) pair.getFirst()).value(), pair.getSecond()));
        return compound;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case ByteArrayTag a -> DataResult.success(boxBytes(a.getAsArray()));
            case IntArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list: " + input);
        };
    }

    private static Stream<Tag> boxBytes(byte[] data) {
        Stream.Builder<Tag> out = Stream.builder();
        for (byte b : data) {
            out.add(ByteTag.valueOf(b));
        }
        return out.build();
    }

    /**
     * With no createIntList or createLongList override here, the interface defaults turn int and
     * long streams into a ListTag of single tags; the game's NbtOps builds an IntArrayTag or
     * LongArrayTag instead.
     */
    @Override
    public Tag createList(Stream<Tag> input) {
        return new ListTag(input.collect(Collectors.toCollection(java.util.ArrayList::new)));
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag array ? DataResult.success(ByteBuffer.wrap(array.getAsArray()))
                : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteBuffer(ByteBuffer input) {
        ByteBuffer buffer = input.duplicate().clear();
        byte[] data = new byte[input.capacity()];
        buffer.get(0, data, 0, data.length);
        return new ByteArrayTag(data);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag copy = shallowCopy(compound);
            copy.remove(key);
            return copy;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
