package de.quavero.settlements.runtime.worldgen.v9.facts;

import de.calsator.neofab.fml.jarcontents.JarContents;
import de.calsator.neofab.fml.jarcontents.JarResource;
import de.calsator.neofab.fml.jarcontents.JarResourceAttributes;
import de.calsator.neofab.neoforge.resource.JarContentsPackResources;
import de.quavero.settlements.runtime.mixin.v9.V9CompositePackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9FilePackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9JarContentsPackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9PathPackResourcesAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9SharedZipFileAccessAccessor;
import de.quavero.settlements.runtime.mixin.v9.V9VanillaPackResourcesAccessor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.FixedPathPackResources;
import net.minecraft.server.packs.OverlayedPackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.resources.ResourceManager;

final class V9SelectedPackManifestCompiler {
	private static final int LIMIT_VERSION = 1;
	private static final int MAX_ACTIVE_PACKS = 512;
	private static final int MAX_COMPOSITE_NODES = 2_048;
	private static final int MAX_LAYERS = 2_048;
	private static final int MAX_PACK_GRAPH_DEPTH = 16;
	private static final int MAX_VANILLA_PHYSICAL_SOURCES = 256;
	private static final int MAX_EXAMINED_PATHS = 1_000_000;

	private static final int MAX_LOGICAL_PATH_DEPTH = 64;
	private static final int MAX_LOGICAL_PATH_CHARS = 16_384;
	private static final int MAX_LOGICAL_PATH_UTF8_BYTES = 32_768;
	private static final long MAX_TOTAL_LOGICAL_PATH_UTF8_BYTES = 512L * 1024L * 1024L;
	private static final int MAX_DIRECTORY_OPENS = 250_000;
	private static final int MAX_CONTAINER_ENTRIES = 2_000_000;
	private static final int MAX_FILES = 1_000_000;
	private static final long MAX_SINGLE_FILE_BYTES = 256L * 1024L * 1024L;
	private static final long MAX_TOTAL_CONTENT_BYTES = 4L * 1024L * 1024L * 1024L;
	private static final long HARD_MAX_LOGICAL_WORK_UNITS = 1L << 20;
	private static final long MAX_STREAM_READ_OPERATIONS = 1L << 20;
	private static final int STREAM_BUFFER_BYTES = 32 * 1024;
	private static final long MAX_MODELED_OWNED_PEAK_BYTES = 128L * 1024L * 1024L;
	private static final long MODELED_BASE_BYTES = 64L * 1024L;
	private static final long MODELED_IDENTITY_TRACE_BYTES = 4L * 1024L * 1024L;
	private static final long MODELED_RETAINED_LEAF_BYTES = 128L;
	private static final long MODELED_ORDERED_ROOT_BYTES = 256L;
	private static final long MODELED_TRAVERSAL_FRAME_BYTES = 97L * 1024L;
	private static final HexFormat HEX = HexFormat.of();

	private V9SelectedPackManifestCompiler() {
	}

	static Result compile(final ResourceManager resourceManager) {
		if (resourceManager == null) {
			return new Invalid(Reason.MALFORMED_REQUEST, "selected-pack manifest requires a concrete resource manager");
		}
		return new Unknown(
			Reason.IMMUTABLE_LOAD_SOURCE_UNAVAILABLE,
			"a live ResourceManager is not a compiler-issued immutable load-time source"
		);
	}

	private static void requireExactPackImplementation(final Class<?> observed, final Class<?> exact)
			throws UnknownFailure {
		if (observed != exact) {
			throw new UnknownFailure(
				Reason.UNSUPPORTED_PACK_TYPE,
				"selected pack implementation is not the exact supported class: " + observed.getName()
			);
		}
	}

	private static BasicFileAttributes readOptionalAttributes(final Path path) throws IOException {
		try {
			return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
		} catch (final NotDirectoryException | NoSuchFileException ignored) {
			return null;
		}
	}

	private static void requirePlainRegularFile(
		final BasicFileAttributes attributes,
		final String description
	) throws UnknownFailure {
		if (attributes.isSymbolicLink() || !attributes.isRegularFile()) {
			throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, description + " is not a plain regular file");
		}
	}

	private static boolean sameFileObservation(
		final BasicFileAttributes before,
		final BasicFileAttributes after
	) {
		return before.isRegularFile() == after.isRegularFile()
			&& before.isSymbolicLink() == after.isSymbolicLink()
			&& before.size() == after.size()
			&& before.lastModifiedTime().equals(after.lastModifiedTime())
			&& Objects.equals(before.fileKey(), after.fileKey());
	}

	private static String validatePrefix(final String prefix) throws UnknownFailure, LimitFailure {
		if (prefix == null) {
			throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected archive pack has no overlay prefix");
		}
		if (prefix.isEmpty()) {
			return prefix;
		}
		validateCanonicalLogicalPath(prefix, false);
		return prefix;
	}

	private static void validateCanonicalLogicalFilePath(final String path)
			throws UnknownFailure, LimitFailure {
		validateCanonicalLogicalPath(path, true);
	}

	private static void validateCanonicalLogicalPath(final String path, final boolean requireFile)
			throws UnknownFailure, LimitFailure {
		validateBoundedPathText(path);
		if (path.isEmpty()
			|| path.startsWith("/")
			|| path.endsWith("/")
			|| path.indexOf('\\') >= 0
			|| path.indexOf('\u0000') >= 0) {
			throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, "selected pack contains a non-canonical path");
		}
		final String[] segments = path.split("/", -1);
		if (segments.length > MAX_LOGICAL_PATH_DEPTH) {
			throw LimitFailure.capture("selected logical path depth exceeds fixed cap");
		}
		for (final String segment : segments) {
			validatePathSegment(segment);
		}
		if (requireFile && segments.length == 0) {
			throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, "selected pack file path is empty");
		}
	}

	private static void validatePathSegment(final String segment) throws UnknownFailure {
		if (segment == null
			|| segment.isEmpty()
			|| segment.equals(".")
			|| segment.equals("..")
			|| segment.indexOf('/') >= 0
			|| segment.indexOf('\\') >= 0
			|| segment.indexOf('\u0000') >= 0) {
			throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, "selected pack contains a non-canonical path segment");
		}
	}

	private static byte[] validateBoundedPathText(final String path) throws LimitFailure {
		if (path == null || hasUnpairedSurrogate(path) || path.length() > MAX_LOGICAL_PATH_CHARS) {
			throw LimitFailure.capture("selected logical path exceeds fixed character cap");
		}
		final byte[] utf8 = path.getBytes(StandardCharsets.UTF_8);
		if (utf8.length > MAX_LOGICAL_PATH_UTF8_BYTES) {
			throw LimitFailure.capture("selected logical path exceeds fixed UTF-8 cap");
		}
		return utf8;
	}

	private static boolean hasUnpairedSurrogate(final String text) {
		for (int index = 0; index < text.length(); index++) {
			final char code = text.charAt(index);
			if (Character.isHighSurrogate(code)) {
				if (index + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(index + 1))) {
					return true;
				}
				index++;
			} else if (Character.isLowSurrogate(code)) {
				return true;
			}
		}
		return false;
	}

	private static int incrementBounded(final int value, final int limit, final String description)
			throws LimitFailure {
		if (value >= limit) {
			throw LimitFailure.capture(description);
		}
		return Math.addExact(value, 1);
	}

	private static long addBounded(final long value, final long amount, final long limit, final String description)
			throws LimitFailure {
		if (amount < 0L || amount > limit - value) {
			throw LimitFailure.capture(description);
		}
		return Math.addExact(value, amount);
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is unavailable", exception);
		}
	}

	private static String requireSha256(final String value, final String description) {
		if (value == null || value.length() != 64) {
			throw new IllegalArgumentException(description + " must be SHA-256");
		}
		for (int index = 0; index < value.length(); index++) {
			final char code = value.charAt(index);
			if ((code < '0' || code > '9') && (code < 'a' || code > 'f')) {
				throw new IllegalArgumentException(description + " must be lowercase hexadecimal");
			}
		}
		return value;
	}

	private static Reason requireFailureReason(final Reason reason) {
		final Reason checked = Objects.requireNonNull(reason, "selected-pack failure reason");
		if (checked == Reason.NONE) {
			throw new IllegalArgumentException("failure result requires a reason");
		}
		return checked;
	}

	private static String boundedDetail(final String detail) {
		if (detail == null) {
			return "";
		}
		return detail.length() <= 512 ? detail : detail.substring(0, 512);
	}

	private enum FileKind {
		PACK_METADATA,
		SERVER_DATA
	}

	private static final class UnknownFailure extends Exception {
		private final Reason reason;

		private UnknownFailure(final Reason reason, final String detail) {
			super(detail);
			this.reason = requireFailureReason(reason);
		}

		private Reason reason() {
			return reason;
		}
	}

	private static final class LimitFailure extends Exception {
		private LimitFailure(final String detail) {
			super(detail);
		}

		private static LimitFailure capture(final String detail) {
			return new LimitFailure(detail);
		}
	}

	private static final class TotalWorkBudget {
		private long logicalWorkUnits;

		private void chargeBeforeOperation(final long units) throws LimitFailure {
			logicalWorkUnits = addBounded(
				logicalWorkUnits,
				units,
				HARD_MAX_LOGICAL_WORK_UNITS,
				"two-pass selected-manifest work exceeds fixed v9 hard cap"
			);
		}

		private long logicalWorkUnits() {
			return logicalWorkUnits;
		}
	}

	private static final class Budget {
		private int activePackCount;
		private int compositeNodeCount;
		private int layerCount;
		private int examinedPathCount;
		private int directoryOpenCount;
		private int containerEntryCount;
		private int fileCount;
		private int packMetadataFileCount;
		private long logicalPathUtf8Bytes;
		private long logicalContentBytes;
		private long streamReadOperationCount;
		private int currentRetainedLeafCount;
		private int maximumRetainedLeafCount;
		private long currentRetainedPathChars;
		private long maximumRetainedPathChars;
		private int maximumObservedDepth;
		private int orderedRootCount;
		private long logicalWorkUnits;
		private final TotalWorkBudget totalWork;

		private Budget() {
			this(new TotalWorkBudget());
		}

		private Budget(final TotalWorkBudget totalWork) {
			this.totalWork = Objects.requireNonNull(totalWork, "total logical work budget");
		}

		private void chargePackBeforeEnumeration() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			activePackCount = incrementBounded(
				activePackCount,
				MAX_ACTIVE_PACKS,
				"active selected-pack count exceeds fixed cap"
			);
		}

		private void chargeCompositeBeforeScan() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			compositeNodeCount = incrementBounded(
				compositeNodeCount,
				MAX_COMPOSITE_NODES,
				"selected composite-node count exceeds fixed cap"
			);
		}

		private void chargeLayerBeforeScan() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			layerCount = incrementBounded(layerCount, MAX_LAYERS, "selected physical layer count exceeds fixed cap");
		}

		private void requirePackGraphDepthBeforeDescent(final int depth) throws LimitFailure {
			if (depth < 0 || depth > MAX_PACK_GRAPH_DEPTH) {
				throw LimitFailure.capture("selected pack graph depth exceeds fixed cap");
			}
		}

		private void requireVanillaSourceCountBeforeEnumeration(final int count) throws LimitFailure {
			if (count < 0 || count > MAX_VANILLA_PHYSICAL_SOURCES) {
				throw LimitFailure.capture("selected vanilla physical-source count exceeds fixed cap");
			}
		}

		private void chargeExaminedPath(final String path) throws LimitFailure {
			reserveExaminedPathSlotBeforeEnumeration();
			chargeReservedPathText(path);
		}

		private void reserveExaminedPathSlotBeforeEnumeration() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			examinedPathCount = incrementBounded(
				examinedPathCount,
				MAX_EXAMINED_PATHS,
				"selected examined-path count exceeds fixed cap"
			);
		}

		private void chargeReservedPathText(final String path) throws LimitFailure {
			final byte[] utf8 = validateBoundedPathText(path);
			logicalPathUtf8Bytes = addBounded(
				logicalPathUtf8Bytes,
				utf8.length,
				MAX_TOTAL_LOGICAL_PATH_UTF8_BYTES,
				"selected path UTF-8 bytes exceed fixed cap"
			);
		}

		private void chargeDescriptorText(final String value) throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			if (value == null || hasUnpairedSurrogate(value) || value.length() > MAX_LOGICAL_PATH_CHARS) {
				throw LimitFailure.capture("selected pack descriptor exceeds fixed character cap");
			}
			if (value.getBytes(StandardCharsets.UTF_8).length > MAX_LOGICAL_PATH_UTF8_BYTES) {
				throw LimitFailure.capture("selected pack descriptor exceeds fixed UTF-8 cap");
			}
		}

		private void requireLogicalDepthBeforeOperation(final int depth) throws LimitFailure {
			if (depth < 0 || depth > MAX_LOGICAL_PATH_DEPTH) {
				throw LimitFailure.capture("selected logical path depth exceeds fixed cap");
			}
			maximumObservedDepth = Math.max(maximumObservedDepth, depth);
			requireModeledPeakWithinCap();
		}

		private void chargeDirectoryBeforeOpen() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			directoryOpenCount = incrementBounded(
				directoryOpenCount,
				MAX_DIRECTORY_OPENS,
				"selected directory-open count exceeds fixed cap"
			);
		}

		private void chargeContainerEntryBeforeEnumeration() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			containerEntryCount = incrementBounded(
				containerEntryCount,
				MAX_CONTAINER_ENTRIES,
				"selected container-entry count exceeds fixed cap"
			);
		}

		private void chargeFileBeforeOpen(final FileKind kind, final long declaredSize)
				throws LimitFailure {
			chargeWorkBeforeOperation(2L);
			requireAdditionalLeafPeakBeforeFileOpen();
			fileCount = incrementBounded(fileCount, MAX_FILES, "selected file count exceeds fixed cap");
			if (kind == FileKind.PACK_METADATA) {
				packMetadataFileCount = Math.addExact(packMetadataFileCount, 1);
			}
			// A negative size means the source declares none.
			if (declaredSize >= 0L) {
				requireContentCapacityBeforeRead(declaredSize);
			}
		}

		private void requireContentCapacityBeforeRead(final long declaredSize) throws LimitFailure {
			if (declaredSize < 0L || declaredSize > MAX_SINGLE_FILE_BYTES) {
				throw LimitFailure.capture("selected single-file bytes exceed fixed cap");
			}
			if (declaredSize > MAX_TOTAL_CONTENT_BYTES - logicalContentBytes) {
				throw LimitFailure.capture("selected total content bytes exceed fixed cap");
			}
		}

		private void reserveKnownContentBeforeRead(final long declaredSize) throws LimitFailure {
			requireContentCapacityBeforeRead(declaredSize);
			logicalContentBytes = Math.addExact(logicalContentBytes, declaredSize);
		}

		private long remainingContentCapacity(final long observedSingleFileBytes) {
			return Math.max(0L, Math.min(
				MAX_SINGLE_FILE_BYTES - observedSingleFileBytes,
				MAX_TOTAL_CONTENT_BYTES - logicalContentBytes
			));
		}

		private void reserveUnknownContentBeforeDigest(final long observedBytes) throws LimitFailure {
			if (observedBytes < 0L || observedBytes > remainingContentCapacity(0L)) {
				throw LimitFailure.capture("selected streamed bytes exceed fixed content caps");
			}
			logicalContentBytes = Math.addExact(logicalContentBytes, observedBytes);
		}

		private void chargeReadOperationBeforeRead() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			streamReadOperationCount = addBounded(
				streamReadOperationCount,
				1L,
				MAX_STREAM_READ_OPERATIONS,
				"selected stream-read operations exceed fixed cap"
			);
		}

		private void chargeLeafRetentionBeforeAdd(final int logicalPathChars) throws LimitFailure {
			if (logicalPathChars < 0) {
				throw LimitFailure.capture("selected retained path size is invalid");
			}
			if (currentRetainedLeafCount >= MAX_FILES) {
				throw LimitFailure.capture("selected retained leaf count exceeds fixed cap");
			}
			final int nextLeafCount = Math.addExact(currentRetainedLeafCount, 1);
			final long nextPathChars = Math.addExact(currentRetainedPathChars, logicalPathChars);
			requireModeledOwnedPeakBeforeAllocation(modeledOwnedPeakBytes(nextLeafCount, nextPathChars));
			currentRetainedLeafCount = nextLeafCount;
			currentRetainedPathChars = nextPathChars;
			maximumRetainedLeafCount = Math.max(maximumRetainedLeafCount, nextLeafCount);
			maximumRetainedPathChars = Math.max(maximumRetainedPathChars, nextPathChars);
		}

		private void requireAdditionalLeafPeakBeforeFileOpen() throws LimitFailure {
			requireModeledOwnedPeakBeforeAllocation(modeledOwnedPeakBytes(
				Math.max(
					maximumRetainedLeafCount,
					Math.addExact(currentRetainedLeafCount, 1)
				),
				currentRetainedPathChars
			));
		}

		private void releaseRetainedLeaves(final int leafCount, final long pathChars) {
			currentRetainedLeafCount = Math.subtractExact(currentRetainedLeafCount, leafCount);
			currentRetainedPathChars = Math.subtractExact(currentRetainedPathChars, pathChars);
		}

		private void chargeOrderedRootBeforeRetention() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
			orderedRootCount = incrementBounded(
				orderedRootCount,
				MAX_ACTIVE_PACKS
					+ MAX_COMPOSITE_NODES
					+ MAX_VANILLA_PHYSICAL_SOURCES,
				"selected ordered-root count exceeds fixed cap"
			);
			requireModeledPeakWithinCap();
		}

		private void chargeSortAndFoldBeforeOperation(final int leafCount) throws LimitFailure {
			if (leafCount < 0) {
				throw LimitFailure.capture("selected leaf count is invalid");
			}
			final long comparisonLevels = leafCount <= 1
				? 0L
				: 32L - Integer.numberOfLeadingZeros(leafCount - 1);
			final long sortUnits = Math.multiplyExact((long) leafCount, comparisonLevels);
			chargeWorkBeforeOperation(Math.addExact(sortUnits, Math.addExact((long) leafCount, 1L)));
		}

		private void chargeManifestFinalizationBeforeOperation() throws LimitFailure {
			chargeWorkBeforeOperation(1L);
		}

		private void chargeWorkBeforeOperation(final long units) throws LimitFailure {
			totalWork.chargeBeforeOperation(units);
			logicalWorkUnits = addBounded(
				logicalWorkUnits,
				units,
				HARD_MAX_LOGICAL_WORK_UNITS,
				"selected manifest logical work exceeds fixed v9 hard cap"
			);
		}

		private void requireModeledPeakWithinCap() throws LimitFailure {
			requireModeledOwnedPeakBeforeAllocation(modeledOwnedPeakBytes());
		}

		private void requireModeledOwnedPeakBeforeAllocation(final long peakBytes) throws LimitFailure {
			if (peakBytes < 0L || peakBytes > MAX_MODELED_OWNED_PEAK_BYTES) {
				throw LimitFailure.capture("selected manifest modeled owned peak exceeds fixed cap");
			}
		}

		private long modeledOwnedPeakBytes() {
			return modeledOwnedPeakBytes(maximumRetainedLeafCount, maximumRetainedPathChars);
		}

		private long modeledOwnedPeakBytes(final int retainedLeafCount, final long retainedPathChars) {
			final long leafBytes = Math.multiplyExact((long) retainedLeafCount, MODELED_RETAINED_LEAF_BYTES);
			final long utf16Bytes = Math.multiplyExact(retainedPathChars, 2L);
			final long frameBytes = Math.multiplyExact((long) Math.max(1, maximumObservedDepth), MODELED_TRAVERSAL_FRAME_BYTES);
			final long rootBytes = Math.multiplyExact((long) orderedRootCount, MODELED_ORDERED_ROOT_BYTES);
			return Math.addExact(
				MODELED_BASE_BYTES,
				Math.addExact(
					MODELED_IDENTITY_TRACE_BYTES,
					Math.addExact(
						STREAM_BUFFER_BYTES,
						Math.addExact(
							Math.addExact(leafBytes, utf16Bytes),
							Math.addExact(frameBytes, rootBytes)
						)
					)
				)
			);
		}

		private Receipt receipt() throws LimitFailure {
			requireModeledPeakWithinCap();
			return new Receipt(
				LIMIT_VERSION,
				1,
				activePackCount,
				compositeNodeCount,
				layerCount,
				examinedPathCount,
				directoryOpenCount,
				containerEntryCount,
				fileCount,
				packMetadataFileCount,
				logicalPathUtf8Bytes,
				logicalContentBytes,
				logicalContentBytes,
				streamReadOperationCount,
				logicalWorkUnits,
				logicalWorkUnits,
				logicalWorkUnits,
				modeledOwnedPeakBytes(),
				STREAM_BUFFER_BYTES
			);
		}
	}

	record Receipt(
		int limitVersion,
		int observationCount,
		int activePackCount,
		int compositeNodeCount,
		int layerCount,
		int examinedPathCount,
		int directoryOpenCount,
		int containerEntryCount,
		int fileCount,
		int packMetadataFileCount,
		long logicalPathUtf8Bytes,
		long logicalContentBytes,
		long totalLogicalContentBytes,
		long streamReadOperationCount,
		long logicalWorkUnitsPerObservation,
		long logicalWorkUnits,
		long totalLogicalWorkUnits,
		long modeledOwnedPeakBytes,
		int retainedStreamBufferBytes
	) {
		Receipt {
			if (limitVersion != LIMIT_VERSION
				|| (observationCount != 1 && observationCount != 2)
				|| activePackCount < 0
				|| compositeNodeCount < 0
				|| layerCount < 0
				|| examinedPathCount < 0
				|| directoryOpenCount < 0
				|| containerEntryCount < 0
				|| fileCount < 0
				|| packMetadataFileCount < 0
				|| packMetadataFileCount > fileCount
				|| logicalPathUtf8Bytes < 0L
				|| logicalContentBytes < 0L
				|| totalLogicalContentBytes
					!= Math.multiplyExact(logicalContentBytes, observationCount)
				|| streamReadOperationCount < 0L
				|| logicalWorkUnitsPerObservation < 0L
				|| logicalWorkUnits < 0L
				|| logicalWorkUnits > HARD_MAX_LOGICAL_WORK_UNITS
				|| logicalWorkUnits
					!= Math.multiplyExact(logicalWorkUnitsPerObservation, observationCount)
				|| totalLogicalWorkUnits != logicalWorkUnits
				|| modeledOwnedPeakBytes < retainedStreamBufferBytes
				|| retainedStreamBufferBytes != STREAM_BUFFER_BYTES) {
				throw new IllegalArgumentException("invalid selected-pack manifest receipt");
			}
		}

		private Receipt asTwoPassReceipt(final long examinedLogicalWorkUnits) {
			if (observationCount != 1) {
				throw new IllegalStateException("only a single observation can be sealed");
			}
			if (examinedLogicalWorkUnits != Math.multiplyExact(logicalWorkUnits, 2L)
				|| examinedLogicalWorkUnits > HARD_MAX_LOGICAL_WORK_UNITS) {
				throw new IllegalStateException("two-pass logical work does not match the measured hard-cap ledger");
			}
			return new Receipt(
				limitVersion,
				2,
				activePackCount,
				compositeNodeCount,
				layerCount,
				examinedPathCount,
				directoryOpenCount,
				containerEntryCount,
				fileCount,
				packMetadataFileCount,
				logicalPathUtf8Bytes,
				logicalContentBytes,
				Math.multiplyExact(logicalContentBytes, 2L),
				streamReadOperationCount,
				logicalWorkUnits,
				examinedLogicalWorkUnits,
				examinedLogicalWorkUnits,
				modeledOwnedPeakBytes,
				retainedStreamBufferBytes
			);
		}
	}

	private static final class LeafAccumulator {
		private final Budget budget;
		private final ArrayList<byte[]> leaves = new ArrayList<>();
		private final HashSet<String> logicalPaths = new HashSet<>();
		private long retainedPathChars;

		private LeafAccumulator(final Budget budget) {
			this.budget = budget;
		}

		private void add(final String logicalPath, final byte[] leaf) throws LimitFailure, UnknownFailure {
			if (logicalPath == null || logicalPaths.contains(logicalPath)) {
				throw new UnknownFailure(
					Reason.MALFORMED_PACK_PATH,
					"one physical pack layer exposes a duplicate logical path"
				);
			}
			budget.chargeLeafRetentionBeforeAdd(logicalPath.length());
			logicalPaths.add(logicalPath);
			retainedPathChars = Math.addExact(retainedPathChars, logicalPath.length());
			leaves.add(leaf.clone());
		}

		private byte[] finish(final String label) throws LimitFailure {
			try {
				budget.chargeSortAndFoldBeforeOperation(leaves.size());
				leaves.sort(Arrays::compareUnsigned);
				final DigestSink sink = new DigestSink(label);
				sink.putInt(leaves.size());
				for (final byte[] leaf : leaves) {
					sink.putRaw(leaf);
				}
				return sink.finishBytes();
			} finally {
				budget.releaseRetainedLeaves(leaves.size(), retainedPathChars);
				leaves.clear();
				leaves.trimToSize();
				logicalPaths.clear();
				retainedPathChars = 0L;
			}
		}
	}

	private static final class DigestSink {
		private final MessageDigest digest = newDigest();
		private final byte[] number = new byte[Long.BYTES];

		private DigestSink(final String label) {
			putText(label);
		}

		private void putByte(final int value) {
			digest.update((byte) value);
		}

		private void putBoolean(final boolean value) {
			putByte(value ? 1 : 0);
		}

		private void putInt(final int value) {
			number[0] = (byte) (value >>> 24);
			number[1] = (byte) (value >>> 16);
			number[2] = (byte) (value >>> 8);
			number[3] = (byte) value;
			digest.update(number, 0, 4);
		}

		private void putLong(final long value) {
			for (int shift = 7; shift >= 0; shift--) {
				number[7 - shift] = (byte) (value >>> (shift * 8));
			}
			digest.update(number, 0, Long.BYTES);
		}

		private void putText(final String value) {
			if (value == null || value.length() > MAX_LOGICAL_PATH_CHARS) {
				throw new IllegalArgumentException("canonical manifest text exceeds fixed character cap");
			}
			final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			if (bytes.length > MAX_LOGICAL_PATH_UTF8_BYTES) {
				throw new IllegalArgumentException("canonical manifest text exceeds fixed UTF-8 cap");
			}
			putInt(bytes.length);
			digest.update(bytes);
		}

		private void putRaw(final byte[] value) {
			Objects.requireNonNull(value, "canonical manifest bytes");
			putInt(value.length);
			digest.update(value);
		}

		private byte[] finishBytes() {
			return digest.digest();
		}

		private String finishHex() {
			return HEX.formatHex(finishBytes());
		}
	}

	private static final class Compilation {
		private final ResourceManager resourceManager;
		private final Budget budget;
		private final byte[] streamBuffer = new byte[STREAM_BUFFER_BYTES];
		private final IdentityTrace identities = new IdentityTrace();

		private Compilation(final ResourceManager resourceManager, final TotalWorkBudget totalWork) {
			this.resourceManager = resourceManager;
			budget = new Budget(totalWork);
			identities.add("resource-manager", resourceManager);
		}

		private Observation observe() throws IOException, UnknownFailure, LimitFailure {
			final DigestSink root = new DigestSink("DTC-V9-SELECTED-SERVER-DATA-PACKS-V1");
			int orderedPackOffset = 0;
			final IdentityHashMap<PackResources, Boolean> ancestors = new IdentityHashMap<>();
			try (Stream<PackResources> stream = resourceManager.listPacks()) {
				if (stream == null) {
					throw new UnknownFailure(
						Reason.RESOURCE_ENUMERATION_FAILURE,
						"resource manager returned no selected-pack stream"
					);
				}
				final Iterator<PackResources> iterator = stream.iterator();
				while (iterator.hasNext()) {
					budget.chargePackBeforeEnumeration();
					final PackResources resources = iterator.next();
					if (resources == null) {
						throw new UnknownFailure(
							Reason.MALFORMED_PACK_GRAPH,
							"selected-pack stream contains a null pack"
						);
					}
					identities.add("active-pack", resources);
					root.putInt(orderedPackOffset);
					root.putRaw(packIdentityRoot(resources));
					budget.chargeOrderedRootBeforeRetention();
					root.putRaw(scanNode(resources, 0, ancestors));
					orderedPackOffset = Math.addExact(orderedPackOffset, 1);
				}
			}
			root.putInt(orderedPackOffset);
			budget.chargeManifestFinalizationBeforeOperation();
			final String rootHash = root.finishHex();
			return new Observation(rootHash, budget.receipt(), identities.snapshot());
		}

		private byte[] scanNode(
			final PackResources resources,
			final int depth,
			final IdentityHashMap<PackResources, Boolean> ancestors
		) throws IOException, UnknownFailure, LimitFailure {
			budget.requirePackGraphDepthBeforeDescent(depth);
			identities.add("pack-node", resources);
			if (ancestors.put(resources, Boolean.TRUE) != null) {
				throw new UnknownFailure(
					Reason.MALFORMED_PACK_GRAPH,
					"selected composite pack graph contains a cycle"
				);
			}
			try {
				if (resources instanceof final OverlayedPackResources composite) {
					requireExactPackImplementation(composite.getClass(), OverlayedPackResources.class);
					return scanComposite(composite, depth, ancestors);
				}
				budget.chargeLayerBeforeScan();
				if (resources instanceof final PathPackResources path) {
					requireExactPackImplementation(path.getClass(), PathPackResources.class);
					return scanPath(path);
				}
				if (resources instanceof final FilePackResources zip) {
					requireExactPackImplementation(zip.getClass(), FilePackResources.class);
					return scanZip(zip);
				}
				if (resources instanceof final FixedPathPackResources vanilla) {
					requireExactPackImplementation(vanilla.getClass(), FixedPathPackResources.class);
					return scanVanilla(vanilla);
				}
				if (resources instanceof final JarContentsPackResources jar) {
					requireExactPackImplementation(jar.getClass(), JarContentsPackResources.class);
					return scanJar(jar);
				}
				throw new UnknownFailure(
					Reason.UNSUPPORTED_PACK_TYPE,
					"selected pack implementation is not in the closed 26.1.2 set"
				);
			} finally {
				ancestors.remove(resources);
			}
		}

		private byte[] scanComposite(
			final OverlayedPackResources composite,
			final int depth,
			final IdentityHashMap<PackResources, Boolean> ancestors
		) throws IOException, UnknownFailure, LimitFailure {
			budget.chargeCompositeBeforeScan();
			final V9CompositePackResourcesAccessor accessor = (V9CompositePackResourcesAccessor) composite;
			final PackResources primary = accessor.dtcSettlements$v9PrimaryPackResources() instanceof final PackResources value
				? value
				: null;
			final List<PackResources> stack = accessor.dtcSettlements$v9PackResourcesStack();
			identities.add("composite-primary", primary);
			identities.add("composite-stack", stack);
			if (primary == null || stack == null || stack.isEmpty()) {
				throw new UnknownFailure(
					Reason.MALFORMED_PACK_GRAPH,
					"selected composite lacks its primary or effective layer stack"
				);
			}
			int primaryCount = 0;
			for (final PackResources layer : stack) {
				if (layer == primary) {
					primaryCount++;
				}
			}
			if (primaryCount != 1 || stack.get(stack.size() - 1) != primary) {
				throw new UnknownFailure(
					Reason.MALFORMED_PACK_GRAPH,
					"selected composite effective stack does not end in one primary"
				);
			}
			final DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-COMPOSITE-V1");
			sink.putInt(stack.size());
			for (int index = 0; index < stack.size(); index++) {
				final PackResources layer = stack.get(index);
				if (layer == null) {
					throw new UnknownFailure(
						Reason.MALFORMED_PACK_GRAPH,
						"selected composite contains a null layer"
					);
				}
				sink.putInt(index);
				sink.putRaw(packIdentityRoot(layer));
				budget.chargeOrderedRootBeforeRetention();
				sink.putRaw(scanNode(layer, Math.addExact(depth, 1), ancestors));
			}
			return sink.finishBytes();
		}

		private byte[] scanPath(final PathPackResources pack) throws IOException, UnknownFailure, LimitFailure {
			final Path root = ((V9PathPackResourcesAccessor) pack).dtcSettlements$v9Root();
			if (root == null) {
				throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected path pack has no concrete root");
			}
			final LeafAccumulator leaves = new LeafAccumulator(budget);
			scanOptionalMetadata(root.resolve("pack.mcmeta"), leaves);
			scanOptionalDataDirectory(root.resolve("data"), leaves);
			return leaves.finish("DTC-V9-SELECTED-PACK-PATH-LAYER-V1");
		}

		private byte[] scanVanilla(final FixedPathPackResources pack)
				throws IOException, UnknownFailure, LimitFailure {
			final V9VanillaPackResourcesAccessor accessor = (V9VanillaPackResourcesAccessor) pack;
			final List<Path> rootPaths = accessor.dtcSettlements$v9RootPaths();
			final Map<PackType, List<Path>> pathsForType = accessor.dtcSettlements$v9PathsForType();
			identities.add("vanilla-root-paths", rootPaths);
			identities.add("vanilla-paths-for-type", pathsForType);
			final List<Path> serverDataRoots = pathsForType == null ? null : pathsForType.get(PackType.SERVER_DATA);
			if (rootPaths == null || serverDataRoots == null) {
				throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected vanilla pack lacks ordered physical roots");
			}
			final int physicalSourceCount = Math.addExact(rootPaths.size(), serverDataRoots.size());
			budget.requireVanillaSourceCountBeforeEnumeration(physicalSourceCount);
			final DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-VANILLA-LAYER-V1");
			sink.putInt(rootPaths.size());
			for (int index = 0; index < rootPaths.size(); index++) {
				final Path root = rootPaths.get(index);
				if (root == null) {
					throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH, "selected vanilla metadata root is null");
				}
				final LeafAccumulator rootLeaves = new LeafAccumulator(budget);
				budget.chargeOrderedRootBeforeRetention();
				scanOptionalMetadata(root.resolve("pack.mcmeta"), rootLeaves);
				sink.putInt(index);
				sink.putRaw(rootLeaves.finish("DTC-V9-SELECTED-PACK-VANILLA-METADATA-SOURCE-V1"));
			}
			sink.putInt(serverDataRoots.size());
			for (int index = 0; index < serverDataRoots.size(); index++) {
				final Path root = serverDataRoots.get(index);
				if (root == null) {
					throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH, "selected vanilla SERVER_DATA root is null");
				}
				final LeafAccumulator dataLeaves = new LeafAccumulator(budget);
				budget.chargeOrderedRootBeforeRetention();
				scanOptionalDataDirectory(root, dataLeaves);
				sink.putInt(index);
				sink.putRaw(dataLeaves.finish("DTC-V9-SELECTED-PACK-VANILLA-DATA-SOURCE-V1"));
			}
			return sink.finishBytes();
		}

		private byte[] scanZip(final FilePackResources pack)
				throws IOException, UnknownFailure, LimitFailure {
			final V9FilePackResourcesAccessor accessor = (V9FilePackResourcesAccessor) pack;
			final FilePackResources.SharedZipFileAccess zipAccess = accessor.dtcSettlements$v9ZipFileAccess();
			final String prefix = validatePrefix(accessor.dtcSettlements$v9Prefix());
			if (zipAccess == null) {
				throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected ZIP pack has no shared ZIP authority");
			}
			requireExactPackImplementation(zipAccess.getClass(), FilePackResources.SharedZipFileAccess.class);
			identities.add("shared-zip-access", zipAccess);
			final V9SharedZipFileAccessAccessor zipAccessor = (V9SharedZipFileAccessAccessor) zipAccess;
			final Path file = zipAccessor.dtcSettlements$v9File().toPath();
			final BasicFileAttributes before = readRequiredRegularFileAttributes(file);
			final ZipFile zip = zipAccessor.dtcSettlements$v9GetOrCreateZipFile();
			if (zip == null) {
				throw new UnknownFailure(Reason.RESOURCE_IO_FAILURE, "selected ZIP pack could not open its owned container");
			}
			identities.add("selected-zip", zip);
			final String packRoot = prefix.isEmpty() ? "" : prefix + "/";
			final String metadataName = packRoot + "pack.mcmeta";
			final String dataPrefix = packRoot + "data/";
			final LeafAccumulator leaves = new LeafAccumulator(budget);
			final Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				budget.chargeContainerEntryBeforeEnumeration();
				final ZipEntry entry = entries.nextElement();
				final String name = entry.getName();
				budget.chargeExaminedPath(name);
				if (entry.isDirectory()) {
					continue;
				}
				final FileKind kind;
				final String relativePath;
				if (name.equals(metadataName)) {
					kind = FileKind.PACK_METADATA;
					relativePath = "pack.mcmeta";
				} else if (name.startsWith(dataPrefix)) {
					kind = FileKind.SERVER_DATA;
					relativePath = name.substring(packRoot.length());
				} else {
					continue;
				}
				validateCanonicalLogicalFilePath(relativePath);
				final long declaredSize = entry.getSize();
				budget.chargeFileBeforeOpen(kind, declaredSize);
				try (InputStream input = zip.getInputStream(entry)) {
					addStreamedLeaf(leaves, kind, relativePath, input, declaredSize);
				}
			}
			final BasicFileAttributes after = readRequiredRegularFileAttributes(file);
			if (!sameFileObservation(before, after)) {
				throw new UnknownFailure(Reason.RESOURCE_DRIFT, "selected ZIP container drifted during manifest compilation");
			}
			final DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-ZIP-LAYER-V1");
			sink.putText(prefix);
			sink.putRaw(leaves.finish("DTC-V9-SELECTED-PACK-ZIP-FILES-V1"));
			return sink.finishBytes();
		}

		private byte[] scanJar(final JarContentsPackResources pack) throws UnknownFailure, LimitFailure {
			final V9JarContentsPackResourcesAccessor accessor = (V9JarContentsPackResourcesAccessor) pack;
			final JarContents contents = accessor.dtcSettlements$v9Contents();
			final String prefix = validatePrefix(accessor.dtcSettlements$v9Prefix());
			if (contents == null) {
				throw new UnknownFailure(Reason.ACCESSOR_UNAVAILABLE, "selected JarContents pack has no concrete contents");
			}
			identities.add("jar-contents", contents);
			final String packRoot = prefix.isEmpty() ? "" : prefix + "/";
			final String metadataPath = packRoot + "pack.mcmeta";
			final String dataPrefix = packRoot + "data/";
			final LeafAccumulator leaves = new LeafAccumulator(budget);
			final JarResource metadata = contents.get(metadataPath);
			if (metadata != null) {
				budget.chargeExaminedPath(metadataPath);
				try {
					addJarLeaf(leaves, FileKind.PACK_METADATA, "pack.mcmeta", metadata);
				} catch (final IOException exception) {
					throw new ScanRuntimeFailure(exception);
				}
			} else {
				budget.chargeExaminedPath(metadataPath);
			}
			try {
				contents.visitContent(dataPrefix, (relativePath, resource) -> {
					try {
						budget.chargeContainerEntryBeforeEnumeration();
						budget.chargeExaminedPath(relativePath);
						if (relativePath == null || !relativePath.startsWith(dataPrefix)) {
							throw new UnknownFailure(
								Reason.MALFORMED_PACK_PATH,
								"JarContents returned a path outside its requested prefix"
							);
						}
						final String canonicalRelativePath = relativePath.substring(packRoot.length());
						validateCanonicalLogicalFilePath(canonicalRelativePath);
						addJarLeaf(leaves, FileKind.SERVER_DATA, canonicalRelativePath, resource);
						} catch (final UnknownFailure | LimitFailure | IOException exception) {
							throw new ScanRuntimeFailure(exception);
						}
				});
			} catch (final ScanRuntimeFailure exception) {
				throw exception;
			} catch (final RuntimeException exception) {
				throw new ScanRuntimeFailure(exception);
			}
			final DigestSink sink = new DigestSink("DTC-V9-SELECTED-PACK-JAR-LAYER-V1");
			sink.putText(prefix);
			sink.putRaw(leaves.finish("DTC-V9-SELECTED-PACK-JAR-FILES-V1"));
			return sink.finishBytes();
		}

		private void addJarLeaf(
			final LeafAccumulator leaves,
			final FileKind kind,
			final String relativePath,
			final JarResource original
		) throws IOException, UnknownFailure, LimitFailure {
			if (original == null) {
				throw new UnknownFailure(Reason.RESOURCE_DRIFT, "selected JarContents resource disappeared");
			}
			final JarResource resource = original.retain();
			final JarResourceAttributes before = resource.attributes();
			if (before == null) {
				throw new UnknownFailure(Reason.RESOURCE_IO_FAILURE, "selected JarContents resource has no attributes");
			}
			budget.chargeFileBeforeOpen(kind, before.size());
			try (InputStream input = resource.open()) {
				addStreamedLeaf(leaves, kind, relativePath, input, before.size());
			}
			final JarResourceAttributes after = resource.attributes();
			if (!before.equals(after)) {
				throw new UnknownFailure(Reason.RESOURCE_DRIFT, "selected JarContents resource drifted while read");
			}
		}

		private void scanOptionalMetadata(final Path path, final LeafAccumulator leaves)
				throws IOException, UnknownFailure, LimitFailure {
			budget.chargeExaminedPath("pack.mcmeta");
			final BasicFileAttributes before = readOptionalAttributes(path);
			if (before == null) {
				return;
			}
			requirePlainRegularFile(before, "pack.mcmeta");
			budget.chargeFileBeforeOpen(FileKind.PACK_METADATA, before.size());
			addPathLeaf(leaves, FileKind.PACK_METADATA, "pack.mcmeta", path, before);
		}

		private void scanOptionalDataDirectory(final Path root, final LeafAccumulator leaves)
				throws IOException, UnknownFailure, LimitFailure {
			budget.chargeExaminedPath("data");
			final BasicFileAttributes attributes = readOptionalAttributes(root);
			if (attributes == null) {
				return;
			}
			if (attributes.isSymbolicLink() || !attributes.isDirectory()) {
				throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, "selected data root is not a plain directory");
			}
			scanDirectory(root, "data", 1, leaves);
		}

		private void scanDirectory(
			final Path directory,
			final String relativePrefix,
			final int depth,
			final LeafAccumulator leaves
		) throws IOException, UnknownFailure, LimitFailure {
			budget.requireLogicalDepthBeforeOperation(depth);
			budget.chargeDirectoryBeforeOpen();
			try (DirectoryStream<Path> children = Files.newDirectoryStream(directory)) {
				final Iterator<Path> iterator = children.iterator();
				while (iterator.hasNext()) {
					budget.reserveExaminedPathSlotBeforeEnumeration();
					final Path child = iterator.next();
					final String childName = child.getFileName().toString();
					validatePathSegment(childName);
					final String relative = relativePrefix + "/" + childName;
					budget.chargeReservedPathText(relative);
					final int childDepth = Math.addExact(depth, 1);
					budget.requireLogicalDepthBeforeOperation(childDepth);
					final BasicFileAttributes childAttributes = Files.readAttributes(
						child,
						BasicFileAttributes.class,
						LinkOption.NOFOLLOW_LINKS
					);
					if (childAttributes.isSymbolicLink()) {
						throw new UnknownFailure(
							Reason.MALFORMED_PACK_PATH,
							"selected pack data contains a symbolic link"
						);
					}
					if (childAttributes.isDirectory()) {
						scanDirectory(child, relative, childDepth, leaves);
					} else if (childAttributes.isRegularFile()) {
						budget.chargeFileBeforeOpen(FileKind.SERVER_DATA, childAttributes.size());
						addPathLeaf(leaves, FileKind.SERVER_DATA, relative, child, childAttributes);
					} else {
						throw new UnknownFailure(Reason.MALFORMED_PACK_PATH, "selected pack data contains a non-file entry");
					}
				}
			}
		}

		private void addPathLeaf(
			final LeafAccumulator leaves,
			final FileKind kind,
			final String relativePath,
			final Path path,
			final BasicFileAttributes before
		) throws IOException, UnknownFailure, LimitFailure {
			try (InputStream input = Files.newInputStream(path)) {
				addStreamedLeaf(leaves, kind, relativePath, input, before.size());
			}
			final BasicFileAttributes after = Files.readAttributes(
				path,
				BasicFileAttributes.class,
				LinkOption.NOFOLLOW_LINKS
			);
			if (!sameFileObservation(before, after)) {
				throw new UnknownFailure(Reason.RESOURCE_DRIFT, "selected path-pack file drifted while read");
			}
		}

		private void addStreamedLeaf(
			final LeafAccumulator leaves,
			final FileKind kind,
			final String relativePath,
			final InputStream input,
			final long declaredSize
		) throws IOException, UnknownFailure, LimitFailure {
			Objects.requireNonNull(input, "selected pack stream");
			final StreamDigest streamDigest = declaredSize >= 0L
				? digestKnownSize(input, declaredSize)
				: digestUnknownSize(input);
			final DigestSink leaf = new DigestSink("DTC-V9-SELECTED-PACK-FILE-V1");
			leaf.putByte(kind.ordinal());
			leaf.putText(relativePath);
			leaf.putLong(streamDigest.byteCount());
			leaf.putRaw(streamDigest.sha256());
			leaves.add(relativePath, leaf.finishBytes());
		}

		private StreamDigest digestKnownSize(
			final InputStream input,
			final long expectedSize
		) throws IOException, UnknownFailure, LimitFailure {
			budget.reserveKnownContentBeforeRead(expectedSize);
			final MessageDigest digest = newDigest();
			long remaining = expectedSize;
			while (remaining > 0L) {
				final int request = (int) Math.min(streamBuffer.length, remaining);
				budget.chargeReadOperationBeforeRead();
				final int read = input.read(streamBuffer, 0, request);
				if (read < 0) {
					throw new UnknownFailure(Reason.RESOURCE_TRUNCATED, "selected pack stream ended before its declared size");
				}
				if (read == 0) {
					budget.chargeReadOperationBeforeRead();
					final int value = input.read();
					if (value < 0) {
						throw new UnknownFailure(Reason.RESOURCE_TRUNCATED, "selected pack stream ended before its declared size");
					}
					digest.update((byte) value);
					remaining--;
				} else {
					digest.update(streamBuffer, 0, read);
					remaining -= read;
				}
			}
			budget.chargeReadOperationBeforeRead();
			if (input.read() >= 0) {
				throw new UnknownFailure(Reason.RESOURCE_DRIFT, "selected pack stream exceeded its declared size");
			}
			return new StreamDigest(expectedSize, digest.digest());
		}

		private StreamDigest digestUnknownSize(final InputStream input)
				throws IOException, LimitFailure {
			final MessageDigest digest = newDigest();
			long totalBytes = 0L;
			while (true) {
				final long remainingBeforeSelectedCaps =
					budget.remainingContentCapacity(totalBytes);
				if (remainingBeforeSelectedCaps == 0L) {
					budget.chargeReadOperationBeforeRead();
					if (input.read() >= 0) {
						throw LimitFailure.capture(
							"selected pack stream exceeds fixed content caps"
						);
					}
					break;
				}
				final int request = (int) Math.min(
					streamBuffer.length,
					remainingBeforeSelectedCaps
				);
				budget.chargeReadOperationBeforeRead();
				final int read = input.read(streamBuffer, 0, request);
				if (read < 0) {
					break;
				}
				if (read == 0) {
					budget.chargeReadOperationBeforeRead();
					final int value = input.read();
					if (value < 0) {
						break;
					}
					budget.reserveUnknownContentBeforeDigest(1L);
					digest.update((byte) value);
					totalBytes++;
					continue;
				}
				budget.reserveUnknownContentBeforeDigest(read);
				digest.update(streamBuffer, 0, read);
				totalBytes = Math.addExact(totalBytes, read);
			}
			return new StreamDigest(totalBytes, digest.digest());
		}

		private byte[] packIdentityRoot(final PackResources resources)
				throws UnknownFailure, LimitFailure {
			final PackLocationInfo location = resources.location();
			if (location == null || location.id() == null || location.knownPackInfo() == null) {
				throw new UnknownFailure(Reason.MALFORMED_PACK_GRAPH, "selected pack lacks immutable location identity");
			}
			final DigestSink identity = new DigestSink("DTC-V9-SELECTED-PACK-IDENTITY-V1");
			budget.chargeDescriptorText(location.id());
			identity.putText(location.id());
			final Optional<KnownPack> knownPack = location.knownPackInfo();
			identity.putBoolean(knownPack.isPresent());
			if (knownPack.isPresent()) {
				final KnownPack value = knownPack.get();
				budget.chargeDescriptorText(value.namespace());
				budget.chargeDescriptorText(value.id());
				budget.chargeDescriptorText(value.version());
				identity.putText(value.namespace());
				identity.putText(value.id());
				identity.putText(value.version());
			}
			return identity.finishBytes();
		}

		private BasicFileAttributes readRequiredRegularFileAttributes(final Path path)
				throws IOException, UnknownFailure {
			final BasicFileAttributes result = Files.readAttributes(
				path,
				BasicFileAttributes.class,
				LinkOption.NOFOLLOW_LINKS
			);
			requirePlainRegularFile(result, "selected ZIP container");
			return result;
		}

	}

	private static final class ScanRuntimeFailure extends RuntimeException {
		private ScanRuntimeFailure(final Throwable cause) {
			super(cause);
		}
	}

	private record IdentitySlot(String role, Object identity) {
	}

	private static final class IdentityTrace {
		private final ArrayList<IdentitySlot> slots = new ArrayList<>();

		private void add(final String role, final Object identity) {
			slots.add(new IdentitySlot(Objects.requireNonNull(role, "identity role"), identity));
		}

		private IdentitySnapshot snapshot() {
			return new IdentitySnapshot(slots);
		}
	}

	private static final class IdentitySnapshot {
		private final List<IdentitySlot> slots;

		private IdentitySnapshot(final List<IdentitySlot> slots) {
			this.slots = List.copyOf(slots);
		}

		private boolean sameIdentitiesAs(final IdentitySnapshot other) {
			if (other == null || slots.size() != other.slots.size()) {
				return false;
			}
			for (int index = 0; index < slots.size(); index++) {
				final IdentitySlot expected = slots.get(index);
				final IdentitySlot observed = other.slots.get(index);
				if (!expected.role().equals(observed.role())
					|| expected.identity() != observed.identity()) {
					return false;
				}
			}
			return true;
		}
	}

	enum Status {
		READY,
		RESOURCE_UNKNOWN,
		INVALID
	}

	enum Reason {
		NONE,
		MALFORMED_REQUEST,
		UNSUPPORTED_PACK_TYPE,
		ACCESSOR_UNAVAILABLE,
		MALFORMED_PACK_GRAPH,
		MALFORMED_PACK_PATH,
		RESOURCE_IO_FAILURE,
		RESOURCE_ENUMERATION_FAILURE,
		RESOURCE_DRIFT,
		TOCTOU_DRIFT,
		RESOURCE_TRUNCATED,
		CAPTURE_LIMIT_EXHAUSTED,
		IMMUTABLE_LOAD_SOURCE_UNAVAILABLE
	}

	sealed interface Result permits Ready, Unknown, Invalid {
		Status status();

		Reason reason();

		Optional<Evidence> evidence();

		String detail();

		boolean isBoundTo(ResourceManager resourceManager);
	}

	private record Observation(
		String manifestRoot,
		Receipt receipt,
		IdentitySnapshot identities
	) {
		private Observation {
			manifestRoot = requireSha256(manifestRoot, "observed manifest root");
			Objects.requireNonNull(receipt, "observed manifest receipt");
			Objects.requireNonNull(identities, "observed manifest identities");
		}

		private boolean sameAuthorityAs(final Observation other) {
			return other != null
				&& manifestRoot.equals(other.manifestRoot)
				&& receipt.equals(other.receipt)
				&& identities.sameIdentitiesAs(other.identities);
		}
	}

	static final class Evidence {
		private final String manifestRoot;
		private final Receipt receipt;

		private Evidence(final String manifestRoot, final Receipt receipt) {
			this.manifestRoot = requireSha256(manifestRoot, "manifest root");
			this.receipt = Objects.requireNonNull(receipt, "manifest receipt");
		}

		String manifestRoot() {
			return manifestRoot;
		}

		Receipt receipt() {
			return receipt;
		}
	}

	private static final class Ready implements Result {
		private final ResourceManager resourceManagerIdentity;
		private final Evidence evidence;

		private Ready(final ResourceManager resourceManagerIdentity, final Evidence evidence) {
			this.resourceManagerIdentity = Objects.requireNonNull(
				resourceManagerIdentity,
				"resource manager identity"
			);
			this.evidence = Objects.requireNonNull(evidence, "manifest evidence");
		}

		@Override
		public Status status() {
			return Status.READY;
		}

		@Override
		public Reason reason() {
			return Reason.NONE;
		}

		@Override
		public Optional<Evidence> evidence() {
			return Optional.of(evidence);
		}

		@Override
		public String detail() {
			return "";
		}

		@Override
		public boolean isBoundTo(final ResourceManager resourceManager) {
			return resourceManager != null && resourceManagerIdentity == resourceManager;
		}
	}

	private static final class Unknown implements Result {
		private final Reason reason;
		private final String detail;

		private Unknown(final Reason reason, final String detail) {
			this.reason = requireFailureReason(reason);
			this.detail = boundedDetail(detail);
		}

		@Override
		public Status status() {
			return Status.RESOURCE_UNKNOWN;
		}

		@Override
		public Reason reason() {
			return reason;
		}

		@Override
		public Optional<Evidence> evidence() {
			return Optional.empty();
		}

		@Override
		public String detail() {
			return detail;
		}

		@Override
		public boolean isBoundTo(final ResourceManager resourceManager) {
			return false;
		}
	}

	private static final class Invalid implements Result {
		private final Reason reason;
		private final String detail;

		private Invalid(final Reason reason, final String detail) {
			this.reason = requireFailureReason(reason);
			this.detail = boundedDetail(detail);
		}

		@Override
		public Status status() {
			return Status.INVALID;
		}

		@Override
		public Reason reason() {
			return reason;
		}

		@Override
		public Optional<Evidence> evidence() {
			return Optional.empty();
		}

		@Override
		public String detail() {
			return detail;
		}

		@Override
		public boolean isBoundTo(final ResourceManager resourceManager) {
			return false;
		}
	}

	private record StreamDigest(long byteCount, byte[] sha256) {
		private StreamDigest {
			if (byteCount < 0L || sha256 == null || sha256.length != 32) {
				throw new IllegalArgumentException("invalid selected stream digest");
			}
			sha256 = sha256.clone();
		}

		@Override
		public byte[] sha256() {
			return sha256.clone();
		}
	}
}
