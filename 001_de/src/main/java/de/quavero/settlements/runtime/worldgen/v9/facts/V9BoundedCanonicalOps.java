/*
 * Implements Mojang's DynamicOps over immutable nodes that each carry a SHA-256 digest. The digest
 * is computed from a fixed prefix, a per-type tag and the node's encoded contents, so equal
 * content always hashes equally. Every create or merge first charges counters against Limits:
 * nodes, UTF-8 bytes, container entries, logical work, and retained plus scratch bytes. A
 * LimitExceededException is thrown before any node is allocated. Lists and maps are assembled in
 * ListAccumulator or MapAccumulator, which hold scratch charges until build or release; the
 * DataFixerUpper builders wrap these accumulators. Nodes made by another instance are rejected,
 * and after sealUsage every call that charges work throws.
 */
package de.quavero.settlements.runtime.worldgen.v9.facts;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.Lifecycle;
import com.mojang.serialization.ListBuilder;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * Bounded canonical node domain with a SHA-256 digest per node.
 *
 * <p>Every node is stamped with this instance's owner identity, and every structural operation validates owner,
 * checked depth, all workspace dimensions and the cumulative modeled owned-peak budget. Map keys are compared by
 * their digest, duplicates are rejected instead of overwritten, and map entries are ordered by key digest.
 * {@link #sealUsage()} closes the backend. {@link #finish(Node)} validates a root and reports its digest.
 */
final class V9BoundedCanonicalOps implements DynamicOps<V9BoundedCanonicalOps.Node> {
	/**
	 * SHA-256 output length in bytes; finishHash charges it as work and checks the produced hash
	 * against it.
	 */
	private static final int SHA_256_BYTES = 32;

	/**
	 * Retained charges accumulate in retainedBytes and nothing ever subtracts them, so they count
	 * for the whole life of this instance; OPS_RETAINED_BYTES is charged once by the constructor.
	 */
	private static final long OPS_RETAINED_BYTES = 512L;
	private static final long NODE_RETAINED_BYTES = 192L;
	private static final long LIST_RETAINED_BASE_BYTES = 64L;
	private static final long LIST_RETAINED_ENTRY_BYTES = 16L;
	private static final long MAP_RETAINED_BASE_BYTES = 96L;
	private static final long MAP_RETAINED_ENTRY_BYTES = 80L;
	/**
	 * Scratch charges are acquired and released around a single operation or accumulator lifetime,
	 * and count toward the peak only while held.
	 */
	private static final long BUILDER_BASE_SCRATCH_BYTES = 256L;
	private static final long LIST_ENTRY_SCRATCH_BYTES = 32L;
	private static final long MAP_ENTRY_SCRATCH_BYTES = 160L;
	private static final long SORT_REFERENCE_SCRATCH_BYTES = 16L;
	/**
	 * Held from beginHash until the caller's finally releases it, so one hash in flight adds 1024
	 * bytes to the modeled peak.
	 */
	private static final long HASH_SCRATCH_BYTES = 1024L;

	private final Limits limits;
	/**
	 * Fresh per instance and compared by reference in requireOwned, which is how nodes from
	 * another instance are told apart.
	 */
	private final Object ownerIdentity = new Object();
	/**
	 * These three counters only grow; reserve assigns the new value only after the limit check
	 * passes, so a rejected reservation leaves them unchanged.
	 */
	private long nodeCount;
	private long utf8ByteCount;
	private long containerEntryCount;
	/**
	 * Counts each hashed byte, scanned character, depth check, map comparison and reservation,
	 * checked against maximumLogicalWorkUnits.
	 */
	private long logicalWorkUnits;
	private long retainedBytes;
	private long scratchBytes;
	/**
	 * Highest retained-plus-scratch total seen so far; releasing scratch never lowers it.
	 */
	private long modeledOwnedPeakBytes;
	/**
	 * Cached on the first empty() call so later calls return the same node without charging again.
	 */
	private Node emptyNode;
	private boolean sealed;

	V9BoundedCanonicalOps(Limits limits) {
		this.limits = Objects.requireNonNull(limits, "limits");
		// Because this charge is checked against the peak limit, a maximumModeledOwnedPeakBytes
		// below 512 makes construction throw LimitExceededException.
		this.retain(OPS_RETAINED_BYTES);
	}

	/** Validates the root and reports its digest together with the usage so far. */
	HashMetrics finish(Node root) {
		// Checking open before ownership means finish after sealUsage throws IllegalStateException
		// even for a valid root; the digest is already stored on the node, so only ownership is
		// checked here.
		this.requireOpen();
		Node owned = this.requireOwned(root);
		return new HashMetrics(owned.digest.toHex(), this.logicalWorkUnits, this.modeledOwnedPeakBytes);
	}

	/** Publishes final usage and rejects use of this ops instance and every accumulator it minted. */
	UsageMetrics sealUsage() {
		this.requireOpen();
		// After this flag is set, addWork throws, so every create, merge, accumulator add and
		// build fails from then on.
		this.sealed = true;
		return new UsageMetrics(this.logicalWorkUnits, this.modeledOwnedPeakBytes);
	}

	@Override
	public Node empty() {
		if (this.emptyNode == null) {
			// EMPTY uses width 0, so its digest covers only the prefix and the type tag; the first
			// call charges one node, work and 192 retained bytes.
			this.emptyNode = this.createPrimitive(NodeType.EMPTY, null, 0L, 0);
		}
		return this.emptyNode;
	}

	@Override
	public Node emptyMap() {
		// Not cached like empty(): each call goes through a new accumulator and allocates and
		// charges a fresh map node. The same holds for emptyList.
		return this.createMap(java.util.stream.Stream.empty());
	}

	@Override
	public Node emptyList() {
		return this.createList(java.util.stream.Stream.empty());
	}

	@Override
	public <U> U convertTo(DynamicOps<U> outOps, Node input) {
		Objects.requireNonNull(outOps, "outOps");
		Node owned = this.requireOwned(input);
		// Lists and maps are converted recursively, in stored order; for maps that is ascending
		// key-digest order, not insertion order. Recursion depth is bounded by maximumDepth, at
		// most 256.
		return switch (owned.type) {
			case EMPTY -> outOps.empty();
			case BYTE -> outOps.createByte((Byte) owned.value);
			case SHORT -> outOps.createShort((Short) owned.value);
			case INT -> outOps.createInt((Integer) owned.value);
			case LONG -> outOps.createLong((Long) owned.value);
			case FLOAT -> outOps.createFloat((Float) owned.value);
			case DOUBLE -> outOps.createDouble((Double) owned.value);
			case BOOLEAN -> outOps.createBoolean((Boolean) owned.value);
			case STRING -> outOps.createString((String) owned.value);
			case LIST -> outOps.createList(owned.listValue().stream().map(element -> this.convertTo(outOps, element)));
			case MAP -> outOps.createMap(owned.mapValue().stream()
				.map(entry -> Pair.of(this.convertTo(outOps, entry.key), this.convertTo(outOps, entry.value))));
		};
	}

	@Override
	public DataResult<Number> getNumberValue(Node input) {
		Node owned = this.requireOwned(input);
		return switch (owned.type) {
			// Returns the boxed value as stored, with no widening, so an INT node yields an
			// Integer.
			case BYTE, SHORT, INT, LONG, FLOAT, DOUBLE -> DataResult.success((Number) owned.value);
			default -> DataResult.error(() -> "Not a numeric canonical node: " + owned.type);
		};
	}

	@Override
	public Node createNumeric(Number value) {
		// Dispatch is by exact boxed class, so any other Number subclass is rejected with
		// InvalidEncodingException rather than converted.
		Objects.requireNonNull(value, "value");
		if (value instanceof Byte byteValue) {
			return this.createByte(byteValue);
		}
		if (value instanceof Short shortValue) {
			return this.createShort(shortValue);
		}
		if (value instanceof Integer intValue) {
			return this.createInt(intValue);
		}
		if (value instanceof Long longValue) {
			return this.createLong(longValue);
		}
		if (value instanceof Float floatValue) {
			return this.createFloat(floatValue);
		}
		if (value instanceof Double doubleValue) {
			return this.createDouble(doubleValue);
		}
		throw new InvalidEncodingException("Unsupported numeric representation: " + value.getClass().getName());
	}

	@Override
	public Node createByte(byte value) {
		// The byte is sign-extended into encodedBits, but createPrimitive casts back to one byte.
		// For example, createByte((byte) -1) hashes the single byte 0xFF.
		return this.createPrimitive(NodeType.BYTE, value, value, 1);
	}

	@Override
	public Node createShort(short value) {
		return this.createPrimitive(NodeType.SHORT, value, value, 2);
	}

	@Override
	public Node createInt(int value) {
		return this.createPrimitive(NodeType.INT, value, value, 4);
	}

	@Override
	public Node createLong(long value) {
		return this.createPrimitive(NodeType.LONG, value, value, 8);
	}

	@Override
	public Node createFloat(float value) {
		// Raw bits are hashed, so 0.0f and -0.0f, and NaNs with different payloads, get different
		// digests; toUnsignedLong avoids sign extension before updateInt takes the low 32 bits.
		return this.createPrimitive(NodeType.FLOAT, value, Integer.toUnsignedLong(Float.floatToRawIntBits(value)), 4);
	}

	@Override
	public Node createDouble(double value) {
		// Same raw-bit rule as floats: 0.0 and -0.0 produce different digests.
		return this.createPrimitive(NodeType.DOUBLE, value, Double.doubleToRawLongBits(value), 8);
	}

	@Override
	public DataResult<Boolean> getBooleanValue(Node input) {
		Node owned = this.requireOwned(input);
		return owned.type == NodeType.BOOLEAN
			? DataResult.success((Boolean) owned.value)
			: DataResult.error(() -> "Not a boolean canonical node: " + owned.type);
	}

	@Override
	public Node createBoolean(boolean value) {
		// A boolean hashes as a single byte, 1 or 0.
		return this.createPrimitive(NodeType.BOOLEAN, value, value ? 1L : 0L, 1);
	}

	@Override
	public DataResult<String> getStringValue(Node input) {
		Node owned = this.requireOwned(input);
		return owned.type == NodeType.STRING
			? DataResult.success((String) owned.value)
			: DataResult.error(() -> "Not a string canonical node: " + owned.type);
	}

	@Override
	public Node createString(String value) {
		Objects.requireNonNull(value, "value");
		// Counting first also rejects unpaired surrogates before any budget is touched. The length
		// is charged to the UTF-8 budget and as work, then as scratch for the encoded copy. For
		// example, "é" counts 2 bytes.
		long utf8Length = this.exactUtf8Length(value);
		this.reserveUtf8Bytes(utf8Length);
		this.reserveNode();
		this.acquireScratch(utf8Length);
		try {
			byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
			// The node and scratch charges were sized from exactUtf8Length, so the encoder's
			// output must match that count exactly.
			if (utf8.length != utf8Length) {
				throw new InvalidEncodingException("UTF-8 length changed during encoding");
			}
			MessageDigest digest = this.beginHash(NodeType.STRING);
			try {
				// The 8-byte length precedes the bytes, so the digest input is framed by length.
				this.updateLong(digest, utf8Length);
				this.updateBytes(digest, utf8);
				return this.allocateReservedNode(NodeType.STRING, value, 1, this.finishHash(digest), NODE_RETAINED_BYTES);
			} finally {
				// The inner finally returns the hash scratch and the outer one the UTF-8 scratch,
				// in reverse order of acquisition, on success or failure.
				this.releaseScratch(HASH_SCRATCH_BYTES);
			}
		} finally {
			this.releaseScratch(utf8Length);
		}
	}

	@Override
	public DataResult<Node> mergeToList(Node list, Node value) {
		Node prefix = this.requireOwned(list);
		Node element = this.requireOwned(value);
		// A wrong prefix type is returned as a DataResult error before any accumulator exists, so
		// nothing is charged. An EMPTY prefix acts as an empty list.
		if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.LIST) {
			return DataResult.error(() -> "Cannot merge a value into " + prefix.type);
		}
		// The prefix node is never modified. Its elements are copied into a fresh accumulator, so
		// appending to a 3-element list charges 4 container entries and builds a new node.
		ListAccumulator accumulator = this.newListAccumulator();
		try {
			if (prefix.type == NodeType.LIST) {
				for (Node existing : prefix.listValue()) {
					accumulator.add(existing);
				}
			}
			accumulator.add(element);
			return DataResult.success(accumulator.build());
		} catch (RuntimeException failure) {
			// Releasing here returns the accumulator's scratch. Release is idempotent, so it is
			// harmless if build already released in its own finally.
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Node> mergeToList(Node list, List<Node> values) {
		Objects.requireNonNull(values, "values");
		Node prefix = this.requireOwned(list);
		if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.LIST) {
			return DataResult.error(() -> "Cannot merge values into " + prefix.type);
		}
		ListAccumulator accumulator = this.newListAccumulator();
		try {
			if (prefix.type == NodeType.LIST) {
				for (Node existing : prefix.listValue()) {
					accumulator.add(existing);
				}
			}
			for (Node value : values) {
				// Each appended value must belong to this instance; a foreign or null value
				// throws, and the catch releases the scratch.
				accumulator.add(this.requireOwned(value));
			}
			return DataResult.success(accumulator.build());
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Node> mergeToMap(Node map, Node key, Node value) {
		Node prefix = this.requireOwned(map);
		if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.MAP) {
			return DataResult.error(() -> "Cannot merge an entry into " + prefix.type);
		}
		MapAccumulator accumulator = this.newMapAccumulator();
		try {
			// The map is rebuilt from the prefix entries plus the new one. A key whose digest is
			// already present throws InvalidEncodingException instead of replacing the old value.
			if (prefix.type == NodeType.MAP) {
				for (MapEntry existing : prefix.mapValue()) {
					accumulator.add(existing.key, existing.value);
				}
			}
			accumulator.add(this.requireOwned(key), this.requireOwned(value));
			return DataResult.success(accumulator.build());
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Node> mergeToMap(Node map, Map<Node, Node> values) {
		Objects.requireNonNull(values, "values");
		Node prefix = this.requireOwned(map);
		if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.MAP) {
			return DataResult.error(() -> "Cannot merge entries into " + prefix.type);
		}
		MapAccumulator accumulator = this.newMapAccumulator();
		try {
			if (prefix.type == NodeType.MAP) {
				for (MapEntry existing : prefix.mapValue()) {
					accumulator.add(existing.key, existing.value);
				}
			}
			// Iteration order here does not affect the result, because build sorts entries by key
			// digest; it only decides which duplicate is detected second.
			for (Map.Entry<Node, Node> entry : values.entrySet()) {
				accumulator.add(this.requireOwned(entry.getKey()), this.requireOwned(entry.getValue()));
			}
			return DataResult.success(accumulator.build());
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Node> mergeToMap(Node map, MapLike<Node> values) {
		Objects.requireNonNull(values, "values");
		Node prefix = this.requireOwned(map);
		if (prefix.type != NodeType.EMPTY && prefix.type != NodeType.MAP) {
			return DataResult.error(() -> "Cannot merge entries into " + prefix.type);
		}
		MapAccumulator accumulator = this.newMapAccumulator();
		try {
			if (prefix.type == NodeType.MAP) {
				for (MapEntry existing : prefix.mapValue()) {
					accumulator.add(existing.key, existing.value);
				}
			}
			// try-with-resources closes the stream returned by values.entries() even when an add
			// throws.
			try (Stream<Pair<Node, Node>> entries = values.entries()) {
				entries.forEachOrdered(entry -> accumulator.add(this.requireOwned(entry.getFirst()), this.requireOwned(entry.getSecond())));
			}
			return DataResult.success(accumulator.build());
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Stream<Pair<Node, Node>>> getMapValues(Node input) {
		Node owned = this.requireOwned(input);
		if (owned.type != NodeType.MAP) {
			return DataResult.error(() -> "Not a map canonical node: " + owned.type);
		}
		// Entries are streamed in stored order, which is ascending unsigned key-digest order.
		return DataResult.success(owned.mapValue().stream().map(entry -> Pair.of(entry.key, entry.value)));
	}

	@Override
	public DataResult<MapLike<Node>> getMap(Node input) {
		Node owned = this.requireOwned(input);
		if (owned.type != NodeType.MAP) {
			return DataResult.error(() -> "Not a map canonical node: " + owned.type);
		}
		// Wraps the node's own immutable entry list; no copy is made and nothing is charged.
		return DataResult.success(new CanonicalMapLike(owned.mapValue()));
	}

	@Override
	public Node createMap(Stream<Pair<Node, Node>> map) {
		Objects.requireNonNull(map, "map");
		MapAccumulator accumulator = this.newMapAccumulator();
		try (map) {
			map.forEachOrdered(entry -> {
				// A null pair is rejected explicitly; a null key or value inside a pair is
				// rejected by requireOwned.
				if (entry == null) {
					throw new InvalidEncodingException("Null map entry");
				}
				accumulator.add(this.requireOwned(entry.getFirst()), this.requireOwned(entry.getSecond()));
			});
			return accumulator.build();
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public DataResult<Stream<Node>> getStream(Node input) {
		Node owned = this.requireOwned(input);
		if (owned.type != NodeType.LIST) {
			return DataResult.error(() -> "Not a list canonical node: " + owned.type);
		}
		return DataResult.success(owned.listValue().stream());
	}

	@Override
	public Node createList(Stream<Node> input) {
		Objects.requireNonNull(input, "input");
		ListAccumulator accumulator = this.newListAccumulator();
		try (input) {
			// forEachOrdered keeps encounter order, which is the order hashed into the list
			// digest, so reordering the input changes the digest.
			input.forEachOrdered(element -> accumulator.add(this.requireOwned(element)));
			return accumulator.build();
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public Node remove(Node input, String key) {
		Node owned = this.requireOwned(input);
		Objects.requireNonNull(key, "key");
		// Non-map input is returned unchanged rather than as an error.
		if (owned.type != NodeType.MAP) {
			return owned;
		}
		// Only STRING keys with an equal value match. Equal strings hash equally and duplicate
		// digests are rejected, so at most one entry can match. When none matches, the same node
		// is returned without any charge.
		boolean present = owned.mapValue().stream()
			.anyMatch(entry -> entry.key.type == NodeType.STRING && key.equals(entry.key.value));
		if (!present) {
			return owned;
		}
		MapAccumulator accumulator = this.newMapAccumulator();
		try {
			// Otherwise a new map is built from all other entries, charging a full rebuild.
			for (MapEntry entry : owned.mapValue()) {
				if (entry.key.type == NodeType.STRING && key.equals(entry.key.value)) {
					continue;
				}
				accumulator.add(entry.key, entry.value);
			}
			return accumulator.build();
		} catch (RuntimeException failure) {
			accumulator.release();
			throw failure;
		}
	}

	@Override
	public ListBuilder<Node> listBuilder() {
		// The accumulator is created together with the builder, so its 256 base scratch bytes
		// count from this call until build or a failure releases them.
		return new BoundedListBuilder();
	}

	@Override
	public RecordBuilder<Node> mapBuilder() {
		return new BoundedMapBuilder();
	}

	private Node createPrimitive(NodeType type, Object value, long encodedBits, int encodedBytes) {
		// The node slot is reserved before hashing, so the node limit is checked before any hash
		// scratch is taken.
		this.reserveNode();
		MessageDigest digest = this.beginHash(type);
		try {
			// The width picks how many low bytes of encodedBits are hashed big-endian; width 0
			// writes nothing after the tag, and any other width throws.
			if (encodedBytes == 1) {
				this.updateByte(digest, (byte) encodedBits);
			} else if (encodedBytes == 2) {
				this.updateShort(digest, (short) encodedBits);
			} else if (encodedBytes == 4) {
				this.updateInt(digest, (int) encodedBits);
			} else if (encodedBytes == 8) {
				this.updateLong(digest, encodedBits);
			} else if (encodedBytes != 0) {
				throw new InvalidEncodingException("Unsupported primitive width: " + encodedBytes);
			}
			return this.allocateReservedNode(type, value, 1, this.finishHash(digest), NODE_RETAINED_BYTES);
		} finally {
			this.releaseScratch(HASH_SCRATCH_BYTES);
		}
	}

	private Node createListNode(List<Node> orderedElements) {
		// Depth is one more than the deepest child, and an empty list has depth 1. Each child
		// check charges one work unit. For example, a list of two scalars has depth 2.
		int depth = 1;
		for (Node element : orderedElements) {
			depth = Math.max(depth, this.checkedContainerDepth(element.depth));
		}
		this.reserveNode();
		MessageDigest digest = this.beginHash(NodeType.LIST);
		try {
			this.updateLong(digest, orderedElements.size());
			for (Node element : orderedElements) {
				this.updateDigest(digest, element.digest);
			}
			// Retained cost is 192 + 64 + 16 per element; a 3-element list retains 304 bytes.
			long retained = checkedAdd(NODE_RETAINED_BYTES + LIST_RETAINED_BASE_BYTES,
				checkedMultiply(orderedElements.size(), LIST_RETAINED_ENTRY_BYTES));
			Digest finishedDigest = this.finishHash(digest);
			// Checked before the copy so the list is only duplicated when the budget allows. No
			// scratch changes before allocateReservedNode, so that later retain of the same amount
			// passes the same check.
			this.preflightRetain(retained);
			// The copy is required because the accumulator's release clears its own ArrayList
			// right after this returns; the immutable copy also keeps children fixed after
			// hashing.
			List<Node> retainedElements = List.copyOf(orderedElements);
			return this.allocateReservedNode(NodeType.LIST, retainedElements, depth, finishedDigest, retained);
		} finally {
			this.releaseScratch(HASH_SCRATCH_BYTES);
		}
	}

	private Node createMapNode(List<MapEntry> sortedEntries) {
		int depth = 1;
		for (MapEntry entry : sortedEntries) {
			// Both keys and values count toward depth, each costing one work unit.
			depth = Math.max(depth, this.checkedContainerDepth(entry.key.depth));
			depth = Math.max(depth, this.checkedContainerDepth(entry.value.depth));
		}
		this.reserveNode();
		MessageDigest digest = this.beginHash(NodeType.MAP);
		try {
			// The entry count, then each key digest followed by its value digest, in sorted order;
			// insertion order therefore cannot affect the map digest.
			this.updateLong(digest, sortedEntries.size());
			for (MapEntry entry : sortedEntries) {
				this.updateDigest(digest, entry.key.digest);
				this.updateDigest(digest, entry.value.digest);
			}
			// Retained cost is 192 + 96 + 80 per entry; a 2-entry map retains 448 bytes.
			long retained = checkedAdd(NODE_RETAINED_BYTES + MAP_RETAINED_BASE_BYTES,
				checkedMultiply(sortedEntries.size(), MAP_RETAINED_ENTRY_BYTES));
			Digest finishedDigest = this.finishHash(digest);
			this.preflightRetain(retained);
			List<MapEntry> retainedEntries = List.copyOf(sortedEntries);
			return this.allocateReservedNode(NodeType.MAP, retainedEntries, depth, finishedDigest, retained);
		} finally {
			this.releaseScratch(HASH_SCRATCH_BYTES);
		}
	}

	private Node allocateReservedNode(NodeType type, Object value, int depth, Digest digest, long retainedCharge) {
		// Charge the retained bytes before this owner-stamped node becomes reachable.
		this.retain(retainedCharge);
		return new Node(this.ownerIdentity, type, value, depth, digest);
	}

	private Node requireOwned(Node node) {
		// Null is reported as InvalidEncodingException, the same as a node from another instance.
		if (node == null) {
			throw new InvalidEncodingException("Null canonical node");
		}
		if (node.ownerIdentity != this.ownerIdentity) {
			throw new InvalidEncodingException("Canonical node belongs to a different encode");
		}
		return node;
	}

	private int checkedContainerDepth(int childDepth) {
		// Computed in long so adding 1 cannot overflow. Work is charged before the check. With
		// maximumDepth 3, a child of depth 3 gives 4 and throws.
		long attempted = (long) childDepth + 1L;
		this.addWork(1L);
		if (attempted > this.limits.maximumDepth) {
			throw new LimitExceededException(LimitDimension.DEPTH, this.limits.maximumDepth, attempted);
		}
		return (int) attempted;
	}

	private void reserveNode() {
		// Work is charged before the node count, so an exhausted work budget is reported first.
		this.addWork(1L);
		this.nodeCount = reserve(LimitDimension.NODES, this.nodeCount, 1L, this.limits.maximumNodes);
	}

	private void reserveUtf8Bytes(long amount) {
		// Each UTF-8 byte is charged both to its own budget and as one work unit.
		this.addWork(amount);
		this.utf8ByteCount = reserve(LimitDimension.UTF8_BYTES, this.utf8ByteCount, amount, this.limits.maximumUtf8Bytes);
	}

	private void reserveContainerEntry() {
		this.addWork(1L);
		this.containerEntryCount = reserve(
			LimitDimension.CONTAINER_ENTRIES,
			this.containerEntryCount,
			1L,
			this.limits.maximumContainerEntries
		);
	}

	private ListAccumulator newListAccumulator() {
		// Only checks that a node slot is still free; the slot itself is reserved when the
		// container is built. This stops scratch from being taken for a container that could never
		// be allocated.
		this.preflightContainerNode();
		return new ListAccumulator();
	}

	private MapAccumulator newMapAccumulator() {
		this.preflightContainerNode();
		return new MapAccumulator();
	}

	private void preflightContainerNode() {
		if (this.nodeCount >= this.limits.maximumNodes) {
			// Clamped so the reported attempt cannot overflow.
			long attempted = this.nodeCount == Long.MAX_VALUE ? Long.MAX_VALUE : this.nodeCount + 1L;
			throw new LimitExceededException(LimitDimension.NODES, this.limits.maximumNodes, attempted);
		}
	}

	private static long reserve(LimitDimension dimension, long current, long amount, long limit) {
		if (amount < 0L) {
			throw new InvalidEncodingException("Negative reservation for " + dimension);
		}
		// Written as current > limit - amount so no sum can overflow. For example, current 9,
		// amount 2, limit 10 gives 9 > 8, which throws with attempted 11.
		if (current > limit - amount) {
			long attempted = current > Long.MAX_VALUE - amount ? Long.MAX_VALUE : current + amount;
			throw new LimitExceededException(dimension, limit, attempted);
		}
		return current + amount;
	}

	private long exactUtf8Length(String value) {
		long bytes = 0L;
		for (int index = 0; index < value.length(); index++) {
			char codeUnit = value.charAt(index);
			this.addWork(1L);
			// One byte up to 0x7F, two up to 0x7FF, four for a valid surrogate pair, and three for
			// any other BMP code unit. For example, "a€😀" counts 1 + 3 + 4 = 8 bytes.
			if (codeUnit <= 0x7f) {
				bytes = checkedAdd(bytes, 1L);
			} else if (codeUnit <= 0x7ff) {
				bytes = checkedAdd(bytes, 2L);
			} else if (Character.isHighSurrogate(codeUnit)) {
				// Unpaired surrogates are rejected here; String.getBytes would replace them with a
				// substitute byte, which would break the length check in createString.
				if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(index + 1))) {
					throw new InvalidEncodingException("Unpaired high surrogate in string");
				}
				index++;
				this.addWork(1L);
				bytes = checkedAdd(bytes, 4L);
			} else if (Character.isLowSurrogate(codeUnit)) {
				throw new InvalidEncodingException("Unpaired low surrogate in string");
			} else {
				bytes = checkedAdd(bytes, 3L);
			}
		}
		return bytes;
	}

	private MessageDigest beginHash(NodeType type) {
		// Scratch is taken before the digest exists. Every exit path below releases it on failure;
		// on success the caller must release it in a finally.
		this.acquireScratch(HASH_SCRATCH_BYTES);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// A fixed six-byte prefix and then the type's tag, so nodes of different types always
			// hash different inputs.
			this.updateByte(digest, (byte) 'D');
			this.updateByte(digest, (byte) 'T');
			this.updateByte(digest, (byte) 'C');
			this.updateByte(digest, (byte) '9');
			this.updateByte(digest, (byte) 'M');
			this.updateByte(digest, (byte) '1');
			this.updateByte(digest, type.domainTag);
			return digest;
		} catch (NoSuchAlgorithmException impossible) {
			this.releaseScratch(HASH_SCRATCH_BYTES);
			throw new IllegalStateException("SHA-256 is unavailable", impossible);
		} catch (RuntimeException failure) {
			this.releaseScratch(HASH_SCRATCH_BYTES);
			throw failure;
		}
	}

	private Digest finishHash(MessageDigest digest) {
		// The 32 output bytes are charged as work before hashing is finalized.
		this.addWork(SHA_256_BYTES);
		byte[] hash = digest.digest();
		if (hash.length != SHA_256_BYTES) {
			throw new IllegalStateException("Unexpected SHA-256 length: " + hash.length);
		}
		return Digest.from(hash);
	}

	private void updateDigest(MessageDigest target, Digest digest) {
		// A child digest is fed as four big-endian longs, which reproduces its original 32 bytes
		// in order because Digest.from read them big-endian.
		this.updateLong(target, digest.first);
		this.updateLong(target, digest.second);
		this.updateLong(target, digest.third);
		this.updateLong(target, digest.fourth);
	}

	private void updateBytes(MessageDigest digest, byte[] value) {
		// A byte array is charged as one work unit per byte, matching the per-byte charge in
		// updateByte.
		this.addWork(value.length);
		digest.update(value);
	}

	private void updateByte(MessageDigest digest, byte value) {
		this.addWork(1L);
		digest.update(value);
	}

	private void updateShort(MessageDigest digest, short value) {
		// Multi-byte values are fed most significant byte first, each byte charging one work unit,
		// so a long costs 8.
		this.updateByte(digest, (byte) (value >>> 8));
		this.updateByte(digest, (byte) value);
	}

	private void updateInt(MessageDigest digest, int value) {
		this.updateByte(digest, (byte) (value >>> 24));
		this.updateByte(digest, (byte) (value >>> 16));
		this.updateByte(digest, (byte) (value >>> 8));
		this.updateByte(digest, (byte) value);
	}

	private void updateLong(MessageDigest digest, long value) {
		this.updateByte(digest, (byte) (value >>> 56));
		this.updateByte(digest, (byte) (value >>> 48));
		this.updateByte(digest, (byte) (value >>> 40));
		this.updateByte(digest, (byte) (value >>> 32));
		this.updateByte(digest, (byte) (value >>> 24));
		this.updateByte(digest, (byte) (value >>> 16));
		this.updateByte(digest, (byte) (value >>> 8));
		this.updateByte(digest, (byte) value);
	}

	private void addWork(long amount) {
		// Checking the seal here makes every charging path fail after sealUsage.
		this.requireOpen();
		this.logicalWorkUnits = reserve(LimitDimension.LOGICAL_WORK, this.logicalWorkUnits, amount, this.limits.maximumLogicalWorkUnits);
	}

	private void requireOpen() {
		if (this.sealed) {
			throw new IllegalStateException("bounded canonical ops is already sealed");
		}
	}

	private void retain(long amount) {
		// The combined total is checked against the peak limit before anything is committed, so a
		// rejected charge leaves retainedBytes and the peak unchanged.
		long updatedRetainedBytes = checkedAdd(this.retainedBytes, amount);
		long combinedBytes = checkedAdd(updatedRetainedBytes, this.scratchBytes);
		this.requireOwnedPeak(combinedBytes);
		this.retainedBytes = updatedRetainedBytes;
		this.modeledOwnedPeakBytes = Math.max(this.modeledOwnedPeakBytes, combinedBytes);
	}

	private void preflightRetain(long amount) {
		// Same check as retain, but nothing is committed.
		long updatedRetainedBytes = checkedAdd(this.retainedBytes, amount);
		this.requireOwnedPeak(checkedAdd(updatedRetainedBytes, this.scratchBytes));
	}

	private void acquireScratch(long amount) {
		long updatedScratchBytes = checkedAdd(this.scratchBytes, amount);
		// Scratch is checked together with all retained bytes, so long-lived nodes shrink the room
		// left for temporary work.
		long combinedBytes = checkedAdd(this.retainedBytes, updatedScratchBytes);
		this.requireOwnedPeak(combinedBytes);
		this.scratchBytes = updatedScratchBytes;
		this.modeledOwnedPeakBytes = Math.max(this.modeledOwnedPeakBytes, combinedBytes);
	}

	private void requireOwnedPeak(long attempted) {
		if (attempted > this.limits.maximumModeledOwnedPeakBytes) {
			throw new LimitExceededException(LimitDimension.MODELED_OWNED_PEAK, this.limits.maximumModeledOwnedPeakBytes, attempted);
		}
	}

	private void releaseScratch(long amount) {
		// Releasing more than is held, or a negative amount, throws; this catches mismatched
		// acquire and release pairs.
		if (amount < 0L || amount > this.scratchBytes) {
			throw new IllegalStateException("Invalid scratch release: " + amount);
		}
		this.scratchBytes -= amount;
	}

	private static long checkedAdd(long left, long right) {
		try {
			// Overflow becomes LimitExceededException with ARITHMETIC_OVERFLOW, reporting
			// Long.MAX_VALUE as both limit and attempt.
			return Math.addExact(left, right);
		} catch (ArithmeticException overflow) {
			throw new LimitExceededException(LimitDimension.ARITHMETIC_OVERFLOW, Long.MAX_VALUE, Long.MAX_VALUE, overflow);
		}
	}

	private static long checkedMultiply(long left, long right) {
		try {
			return Math.multiplyExact(left, right);
		} catch (ArithmeticException overflow) {
			throw new LimitExceededException(LimitDimension.ARITHMETIC_OVERFLOW, Long.MAX_VALUE, Long.MAX_VALUE, overflow);
		}
	}

	/** Checked modeled workspace limits used before a node or scalar is accepted into the backend. */
	record Limits(
		long maximumNodes,
		long maximumUtf8Bytes,
		long maximumContainerEntries,
		int maximumDepth,
		long maximumLogicalWorkUnits,
		long maximumModeledOwnedPeakBytes
	) {
		Limits(long maximumNodes, long maximumUtf8Bytes, long maximumContainerEntries, int maximumDepth) {
			// The four-argument form leaves logical work and the modeled peak effectively
			// unbounded.
			this(maximumNodes, maximumUtf8Bytes, maximumContainerEntries, maximumDepth, Long.MAX_VALUE, Long.MAX_VALUE);
		}

		Limits {
			if (maximumNodes < 1L) {
				throw new IllegalArgumentException("maximumNodes must be positive");
			}
			if (maximumUtf8Bytes < 0L) {
				throw new IllegalArgumentException("maximumUtf8Bytes must be non-negative");
			}
			if (maximumContainerEntries < 0L) {
				throw new IllegalArgumentException("maximumContainerEntries must be non-negative");
			}
			// Containers always have depth at least 1. With maximumDepth 1, only scalars and empty
			// containers can be built; a list holding a scalar needs depth 2.
			if (maximumDepth < 1 || maximumDepth > 256) {
				throw new IllegalArgumentException("maximumDepth must be in [1, 256]");
			}
			if (maximumLogicalWorkUnits < 0L) {
				throw new IllegalArgumentException("maximumLogicalWorkUnits must be non-negative");
			}
			if (maximumModeledOwnedPeakBytes < 0L) {
				throw new IllegalArgumentException("maximumModeledOwnedPeakBytes must be non-negative");
			}
		}
	}

	/** Lowercase hex digest of a root together with the usage metrics at that point. */
	record HashMetrics(String sha256, long logicalWorkUnits, long modeledOwnedPeakBytes) {
		HashMetrics {
			Objects.requireNonNull(sha256, "sha256");
			// Digest.toHex always gives 64 lowercase hex characters, so digests from finish pass
			// this check.
			if (!sha256.matches("[0-9a-f]{64}")) {
				throw new IllegalArgumentException("sha256 must be lowercase hexadecimal");
			}
			if (logicalWorkUnits < 0L || modeledOwnedPeakBytes < 0L) {
				throw new IllegalArgumentException("metrics must be non-negative");
			}
		}
	}

	/** Usage metrics published when the backend is sealed. */
	record UsageMetrics(long logicalWorkUnits, long modeledOwnedPeakBytes) {
		UsageMetrics {
			if (logicalWorkUnits < 0L || modeledOwnedPeakBytes < 0L) {
				throw new IllegalArgumentException("usage metrics must be non-negative");
			}
		}
	}

	/** Resource dimensions whose limit can be exceeded. */
	enum LimitDimension {
		NODES,
		UTF8_BYTES,
		CONTAINER_ENTRIES,
		DEPTH,
		LOGICAL_WORK,
		MODELED_OWNED_PEAK,
		/**
		 * Raised only by checkedAdd and checkedMultiply, with Long.MAX_VALUE as both limit and
		 * attempted.
		 */
		ARITHMETIC_OVERFLOW
	}

	/** Deterministic capacity rejection raised before the attempted value is accepted or reachable from the root. */
	static final class LimitExceededException extends IllegalStateException {
		private final LimitDimension dimension;
		private final long limit;
		private final long attempted;

		private LimitExceededException(LimitDimension dimension, long limit, long attempted) {
			this(dimension, limit, attempted, null);
		}

		private LimitExceededException(LimitDimension dimension, long limit, long attempted, Throwable cause) {
			// The message names the dimension, limit and attempted value; a null dimension is
			// rejected.
			super("Canonical " + dimension + " limit " + limit + " exceeded by " + attempted, cause);
			this.dimension = Objects.requireNonNull(dimension, "dimension");
			this.limit = limit;
			this.attempted = attempted;
		}

		LimitDimension dimension() {
			return this.dimension;
		}

		long limit() {
			return this.limit;
		}

		long attempted() {
			return this.attempted;
		}
	}

	/** Invalid, non-capacity structure rejected by the backend. */
	static final class InvalidEncodingException extends IllegalArgumentException {
		/**
		 * The String constructor also serves as the error mapper passed to getOrThrow in both
		 * builders.
		 */
		private InvalidEncodingException(String message) {
			super(message);
		}

		private InvalidEncodingException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** Opaque node stamped with its owner, type, value, depth and digest. */
	static final class Node {
		private final Object ownerIdentity;
		private final NodeType type;
		/**
		 * Holds a boxed primitive, a String, an immutable List of Node or an immutable List of
		 * MapEntry, chosen by type; EMPTY holds null.
		 */
		private final Object value;
		/**
		 * Scalars have depth 1; a container is one more than its deepest child.
		 */
		private final int depth;
		private final Digest digest;

		private Node(Object ownerIdentity, NodeType type, Object value, int depth, Digest digest) {
			this.ownerIdentity = ownerIdentity;
			this.type = type;
			this.value = value;
			this.depth = depth;
			this.digest = digest;
		}

		@SuppressWarnings("unchecked")
		private List<Node> listValue() {
			// Valid only when type is LIST; every caller checks the type first.
			return (List<Node>) this.value;
		}

		@SuppressWarnings("unchecked")
		private List<MapEntry> mapValue() {
			// Valid only when type is MAP; every caller checks the type first.
			return (List<MapEntry>) this.value;
		}
	}

	@SuppressWarnings("unused")
	private enum NodeType {
		/**
		 * Each tag is the byte beginHash writes after the prefix; changing one changes every
		 * digest of that type.
		 */
		EMPTY(0),
		BYTE(1),
		SHORT(2),
		INT(3),
		LONG(4),
		FLOAT(5),
		DOUBLE(6),
		BOOLEAN(7),
		STRING(8),
		LIST(9),
		MAP(10);

		private final byte domainTag;

		NodeType(int domainTag) {
			this.domainTag = (byte) domainTag;
		}
	}

	private record Digest(long first, long second, long third, long fourth) implements Comparable<Digest> {
		private static Digest from(byte[] bytes) {
			// The four longs hold the hash bytes in order, big-endian.
			return new Digest(readLong(bytes, 0), readLong(bytes, 8), readLong(bytes, 16), readLong(bytes, 24));
		}

		private static long readLong(byte[] bytes, int offset) {
			long value = 0L;
			for (int index = 0; index < Long.BYTES; index++) {
				// Shifts in each byte unsigned. For example, seven zero bytes followed by 0x01
				// read as 1.
				value = value << 8 | Byte.toUnsignedLong(bytes[offset + index]);
			}
			return value;
		}

		private String toHex() {
			// Each long prints as 16 zero-padded lowercase hex digits; first = 1 prints as
			// "0000000000000001".
			return "%016x%016x%016x%016x".formatted(this.first, this.second, this.third, this.fourth);
		}

		@Override
		public int compareTo(Digest other) {
			// Unsigned comparison field by field orders digests the same as comparing the raw hash
			// bytes unsigned from first to last.
			int firstComparison = Long.compareUnsigned(this.first, other.first);
			if (firstComparison != 0) {
				return firstComparison;
			}
			int secondComparison = Long.compareUnsigned(this.second, other.second);
			if (secondComparison != 0) {
				return secondComparison;
			}
			int thirdComparison = Long.compareUnsigned(this.third, other.third);
			return thirdComparison != 0 ? thirdComparison : Long.compareUnsigned(this.fourth, other.fourth);
		}
	}

	private record MapEntry(Node key, Node value) {
	}

	private final class ListAccumulator {
		private final ArrayList<Node> elements;
		/**
		 * Starts at the 256-byte base; each element adds 32, so three elements hold 352 bytes of
		 * scratch until release.
		 */
		private long ownedScratchBytes = BUILDER_BASE_SCRATCH_BYTES;
		private boolean released;

		private ListAccumulator() {
			V9BoundedCanonicalOps.this.acquireScratch(this.ownedScratchBytes);
			this.elements = new ArrayList<>();
		}

		private void add(Node element) {
			this.ensureOpen();
			// The element is appended only after ownership, depth, entry budget and scratch all
			// succeed, so a rejected add leaves the list unchanged.
			Node owned = V9BoundedCanonicalOps.this.requireOwned(element);
			V9BoundedCanonicalOps.this.checkedContainerDepth(owned.depth);
			V9BoundedCanonicalOps.this.reserveContainerEntry();
			this.acquireOwnedScratch(LIST_ENTRY_SCRATCH_BYTES);
			this.elements.add(owned);
		}

		private Node build() {
			this.ensureOpen();
			try {
				// The finally releases all scratch and clears the list whether or not
				// createListNode throws; this is why createListNode copies the list.
				return V9BoundedCanonicalOps.this.createListNode(this.elements);
			} finally {
				this.release();
			}
		}

		private void release() {
			// Release is idempotent. Afterwards add and build throw InvalidEncodingException, so a
			// released accumulator cannot be reused.
			if (!this.released) {
				this.released = true;
				V9BoundedCanonicalOps.this.releaseScratch(this.ownedScratchBytes);
				this.ownedScratchBytes = 0L;
				this.elements.clear();
			}
		}

		private void acquireOwnedScratch(long amount) {
			// The local total is updated only after the global acquire succeeds, so on failure it
			// still matches what was charged.
			long updatedOwnedScratchBytes = checkedAdd(this.ownedScratchBytes, amount);
			V9BoundedCanonicalOps.this.acquireScratch(amount);
			this.ownedScratchBytes = updatedOwnedScratchBytes;
		}

		private void ensureOpen() {
			if (this.released) {
				throw new InvalidEncodingException("List accumulator is closed");
			}
		}
	}

	private final class MapAccumulator {
		private final ArrayList<MapEntry> entries;
		private final HashMap<Digest, Node> keysByDigest;
		private long ownedScratchBytes = BUILDER_BASE_SCRATCH_BYTES;
		private boolean released;

		private MapAccumulator() {
			V9BoundedCanonicalOps.this.acquireScratch(this.ownedScratchBytes);
			this.entries = new ArrayList<>();
			this.keysByDigest = new HashMap<>();
		}

		private void add(Node key, Node value) {
			this.ensureOpen();
			Node ownedKey = V9BoundedCanonicalOps.this.requireOwned(key);
			Node ownedValue = V9BoundedCanonicalOps.this.requireOwned(value);
			V9BoundedCanonicalOps.this.checkedContainerDepth(ownedKey.depth);
			V9BoundedCanonicalOps.this.checkedContainerDepth(ownedValue.depth);
			V9BoundedCanonicalOps.this.addWork(1L);
			// Equal content gives equal digests, so adding the key "a" twice throws here. The
			// check runs before the entry or its scratch is reserved, though depth and work have
			// already been charged.
			if (this.keysByDigest.containsKey(ownedKey.digest)) {
				throw new InvalidEncodingException("Duplicate or digest-colliding canonical map key: " + ownedKey.digest.toHex());
			}
			V9BoundedCanonicalOps.this.reserveContainerEntry();
			this.acquireOwnedScratch(MAP_ENTRY_SCRATCH_BYTES);
			MapEntry entry = new MapEntry(ownedKey, ownedValue);
			this.keysByDigest.put(ownedKey.digest, ownedKey);
			this.entries.add(entry);
		}

		private Node build() {
			this.ensureOpen();
			try {
				// The sorted copy costs 16 scratch bytes per entry, on top of 160 per entry and
				// the 256 base.
				long sortScratch = checkedMultiply(this.entries.size(), SORT_REFERENCE_SCRATCH_BYTES);
				this.acquireOwnedScratch(sortScratch);
				ArrayList<MapEntry> sorted = new ArrayList<>(this.entries);
				// Each comparison charges one work unit, and the result is ascending unsigned
				// key-digest order. For example, a key digest starting 0x0 sorts before one
				// starting 0xF, whatever the insertion order.
				sorted.sort((left, right) -> {
					V9BoundedCanonicalOps.this.addWork(1L);
					return left.key.digest.compareTo(right.key.digest);
				});
				return V9BoundedCanonicalOps.this.createMapNode(sorted);
			} finally {
				// Frees all owned scratch, including the sort charge, whether or not createMapNode
				// throws.
				this.release();
			}
		}

		private void release() {
			if (!this.released) {
				this.released = true;
				// Returns the base, per-entry and sort scratch in one call.
				V9BoundedCanonicalOps.this.releaseScratch(this.ownedScratchBytes);
				this.ownedScratchBytes = 0L;
				this.entries.clear();
				this.keysByDigest.clear();
			}
		}

		private void acquireOwnedScratch(long amount) {
			long updatedOwnedScratchBytes = checkedAdd(this.ownedScratchBytes, amount);
			V9BoundedCanonicalOps.this.acquireScratch(amount);
			this.ownedScratchBytes = updatedOwnedScratchBytes;
		}

		private void ensureOpen() {
			if (this.released) {
				throw new InvalidEncodingException("Map accumulator is closed");
			}
		}
	}

	private final class CanonicalMapLike implements MapLike<Node> {
		private final List<MapEntry> entries;

		private CanonicalMapLike(List<MapEntry> entries) {
			this.entries = entries;
		}

		@Override
		public Node get(Node key) {
			// A linear scan by digest; digests are unique within a map, so the first match is the
			// only one. Returns null when absent.
			Node ownedKey = V9BoundedCanonicalOps.this.requireOwned(key);
			for (MapEntry entry : this.entries) {
				if (entry.key.digest.equals(ownedKey.digest)) {
					return entry.value;
				}
			}
			return null;
		}

		@Override
		public Node get(String key) {
			// Matches only STRING keys by value, so a lookup needs no key node and charges
			// nothing.
			Objects.requireNonNull(key, "key");
			for (MapEntry entry : this.entries) {
				if (entry.key.type == NodeType.STRING && key.equals(entry.key.value)) {
					return entry.value;
				}
			}
			return null;
		}

		@Override
		public Stream<Pair<Node, Node>> entries() {
			return this.entries.stream().map(entry -> Pair.of(entry.key, entry.value));
		}
	}

	private final class BoundedListBuilder implements ListBuilder<Node> {
		private final ListAccumulator accumulator = V9BoundedCanonicalOps.this.newListAccumulator();
		private String error;
		private Lifecycle lifecycle = Lifecycle.stable();

		@Override
		public DynamicOps<Node> ops() {
			return V9BoundedCanonicalOps.this;
		}

		@Override
		public DataResult<Node> build(Node prefix) {
			try {
				Node ownedPrefix = V9BoundedCanonicalOps.this.requireOwned(prefix);
				// A recorded input error wins over the prefix check. Scratch is released and an
				// error carrying the accumulated lifecycle is returned.
				if (this.error != null) {
					this.accumulator.release();
					String stableError = this.error;
					return DataResult.error(() -> stableError, this.lifecycle);
				}
				if (ownedPrefix.type != NodeType.EMPTY && ownedPrefix.type != NodeType.LIST) {
					this.accumulator.release();
					String stableError = "Cannot build a list onto " + ownedPrefix.type;
					return DataResult.error(() -> stableError, this.lifecycle);
				}
				// A non-empty list prefix comes first, followed by the builder's elements. For
				// example, [a, b] plus added c gives [a, b, c], built in a new accumulator charged
				// for all three.
				if (ownedPrefix.type == NodeType.LIST && !ownedPrefix.listValue().isEmpty()) {
					ListAccumulator merged = V9BoundedCanonicalOps.this.newListAccumulator();
					try {
						for (Node existing : ownedPrefix.listValue()) {
							merged.add(existing);
						}
						for (Node element : this.accumulator.elements) {
							merged.add(element);
						}
						return DataResult.success(merged.build(), this.lifecycle);
					} finally {
						// merged.build already released itself, so this is a no-op for it; the
						// builder's own accumulator is released here either way, closing the
						// builder.
						merged.release();
						this.accumulator.release();
					}
				}
				// An EMPTY or empty-list prefix builds the collected elements directly.
				return DataResult.success(this.accumulator.build(), this.lifecycle);
			} catch (RuntimeException failure) {
				// Any exception releases the scratch; after that the builder is closed and further
				// adds throw.
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public ListBuilder<Node> add(Node value) {
			try {
				// A failed add releases the whole accumulator, discarding earlier elements; the
				// builder cannot be used again.
				this.accumulator.add(V9BoundedCanonicalOps.this.requireOwned(value));
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public ListBuilder<Node> add(DataResult<Node> value) {
			try {
				Objects.requireNonNull(value, "value");
				// Lifecycles from every added result are combined, successful or not, and passed
				// to the final build result.
				this.lifecycle = this.lifecycle.add(value.lifecycle());
				if (value.isSuccess()) {
					this.accumulator.add(value.getOrThrow(InvalidEncodingException::new));
				} else {
					// A failed element is skipped and only recorded, so build returns an error
					// instead of a partial list.
					this.markError();
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public ListBuilder<Node> withErrorsFrom(DataResult<?> result) {
			try {
				Objects.requireNonNull(result, "result");
				this.lifecycle = this.lifecycle.add(result.lifecycle());
				// Only an error changes state; a successful result contributes just its lifecycle.
				if (result.error().isPresent()) {
					this.markError();
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public ListBuilder<Node> mapError(UnaryOperator<String> onError) {
			try {
				Objects.requireNonNull(onError, "onError");
				// An existing error keeps the same fixed text, and no error is created when none
				// was recorded.
				if (this.error != null) {
					this.error = "bounded canonical codec input reported an error";
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		private void markError() {
			// Every error uses this fixed text, so build never returns the input's own message.
			this.error = "bounded canonical codec input reported an error";
		}
	}

	private final class BoundedMapBuilder implements RecordBuilder<Node> {
		/**
		 * As with the list builder, base scratch is held from creation until build or a failure
		 * releases it.
		 */
		private final MapAccumulator accumulator = V9BoundedCanonicalOps.this.newMapAccumulator();
		private String error;
		private Lifecycle lifecycle = Lifecycle.stable();

		@Override
		public DynamicOps<Node> ops() {
			return V9BoundedCanonicalOps.this;
		}

		@Override
		public RecordBuilder<Node> add(Node key, Node value) {
			try {
				// A duplicate key throws InvalidEncodingException here and closes the builder,
				// rather than recording a DataResult error.
				this.accumulator.add(V9BoundedCanonicalOps.this.requireOwned(key), V9BoundedCanonicalOps.this.requireOwned(value));
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public RecordBuilder<Node> add(Node key, DataResult<Node> value) {
			try {
				Objects.requireNonNull(value, "value");
				this.lifecycle = this.lifecycle.add(value.lifecycle());
				if (value.isSuccess()) {
					// The key is checked for ownership only when the value succeeded; a failed
					// value records an error without checking the key.
					this.accumulator.add(V9BoundedCanonicalOps.this.requireOwned(key), value.getOrThrow(InvalidEncodingException::new));
				} else {
					this.markError();
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public RecordBuilder<Node> add(DataResult<Node> key, DataResult<Node> value) {
			try {
				Objects.requireNonNull(key, "key");
				Objects.requireNonNull(value, "value");
				// Both lifecycles are combined before the outcome is examined.
				this.lifecycle = this.lifecycle.add(key.lifecycle()).add(value.lifecycle());
				if (key.isSuccess() && value.isSuccess()) {
					this.accumulator.add(
						key.getOrThrow(InvalidEncodingException::new),
						value.getOrThrow(InvalidEncodingException::new)
					);
				} else if (key.error().isPresent() || value.error().isPresent()) {
					this.markError();
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public RecordBuilder<Node> withErrorsFrom(DataResult<?> result) {
			try {
				Objects.requireNonNull(result, "result");
				this.lifecycle = this.lifecycle.add(result.lifecycle());
				if (result.error().isPresent()) {
					this.markError();
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public RecordBuilder<Node> setLifecycle(Lifecycle lifecycle) {
			try {
				// Replaces the accumulated lifecycle instead of combining with it, so lifecycles
				// from earlier adds are discarded.
				this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public RecordBuilder<Node> mapError(UnaryOperator<String> onError) {
			try {
				Objects.requireNonNull(onError, "onError");
				if (this.error != null) {
					this.error = "bounded canonical codec input reported an error";
				}
				return this;
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		@Override
		public DataResult<Node> build(Node prefix) {
			try {
				Node ownedPrefix = V9BoundedCanonicalOps.this.requireOwned(prefix);
				if (this.error != null) {
					this.accumulator.release();
					String stableError = this.error;
					return DataResult.error(() -> stableError, this.lifecycle);
				}
				if (ownedPrefix.type != NodeType.EMPTY && ownedPrefix.type != NodeType.MAP) {
					this.accumulator.release();
					String stableError = "Cannot build a map onto " + ownedPrefix.type;
					return DataResult.error(() -> stableError, this.lifecycle);
				}
				// Prefix entries are added first, then the builder's. A key present in both throws
				// InvalidEncodingException, which the outer catch turns into a release and
				// rethrow.
				if (ownedPrefix.type == NodeType.MAP && !ownedPrefix.mapValue().isEmpty()) {
					MapAccumulator merged = V9BoundedCanonicalOps.this.newMapAccumulator();
					try {
						for (MapEntry existing : ownedPrefix.mapValue()) {
							merged.add(existing.key, existing.value);
						}
						for (MapEntry entry : this.accumulator.entries) {
							merged.add(entry.key, entry.value);
						}
						return DataResult.success(merged.build(), this.lifecycle);
					} finally {
						merged.release();
						this.accumulator.release();
					}
				}
				// An EMPTY or empty-map prefix builds the collected entries directly, sorted by
				// key digest.
				return DataResult.success(this.accumulator.build(), this.lifecycle);
			} catch (RuntimeException failure) {
				this.accumulator.release();
				throw failure;
			}
		}

		private void markError() {
			this.error = "bounded canonical codec input reported an error";
		}
	}
}
