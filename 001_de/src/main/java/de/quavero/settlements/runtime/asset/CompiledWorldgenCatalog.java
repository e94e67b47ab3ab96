/*
 * Builds, serializes and re-reads an immutable catalog of worldgen assets, documents and
 * content-addressed blobs, together with the game, loader, registry and provider binding they were
 * compiled for. Every compile path sorts and validates its inputs, then encodes them into one byte
 * layout: magic, format version, compiler revision, compatibility fields, then length-prefixed
 * asset, document and blob sections. readVerified checks the SHA-256 of incoming bytes, parses
 * them, re-encodes the result and demands byte equality, so only the exact form compile would
 * produce is accepted. Two hashes are kept: one over the full encoding and one over the source
 * sections alone, which ignores the compatibility binding.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.common.util.AssetIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * One deterministic, self-describing worldgen source catalog with an explicit compatibility binding.
 */
public final class CompiledWorldgenCatalog {
    /**
     * Written right after the magic and compared exactly by parse, so any change to the byte
     * layout must come with a new number or old readers will misparse.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Stored length-prefixed in every encoding and required to match exactly on parse.
     */
    public static final String COMPILER_REVISION = "worldgen-source-index-v1";

    /**
     * The trailing NUL is part of the magic and is compared byte for byte against the first bytes
     * of the input.
     */
    private static final byte[] MAGIC = "DTC-WORLDGEN-SOURCE-INDEX\0".getBytes(StandardCharsets.US_ASCII);
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Assets sort by enum constant name, then id; the same comparator drives both encoding order
     * and the strict-order check, so the bytes never depend on the caller's iteration order.
     */
    private static final Comparator<CatalogAsset> ASSET_ORDER = Comparator
            .comparing((CatalogAsset value) -> value.type().name())
            .thenComparing(CatalogAsset::id);
    private static final Comparator<CatalogDocument> DOCUMENT_ORDER = Comparator
            .comparing(CatalogDocument::kind).thenComparing(CatalogDocument::id);
    /**
     * Hashes are always 64 lowercase hex characters, so plain string order is a stable total order
     * here.
     */
    private static final Comparator<CatalogBlob> BLOB_ORDER = Comparator.comparing(CatalogBlob::sha256);

    private final List<CatalogAsset> assets;
    private final List<CatalogDocument> documents;
    private final List<CatalogBlob> blobs;
    private final CatalogCompatibility compatibility;
    /**
     * Private copy of the canonical bytes; encoded() hands out clones so callers cannot alter what
     * catalogHash describes.
     */
    private final byte[] encoded;
    /**
     * Hash of encodeSources alone, so two catalogs with identical content but different
     * compatibility bindings share this value while catalogHash differs.
     */
    private final String sourceCatalogHash;
    private final String catalogHash;

    private CompiledWorldgenCatalog(
            List<CatalogAsset> assets,
            List<CatalogDocument> documents,
            List<CatalogBlob> blobs,
            CatalogCompatibility compatibility,
            byte[] encoded
    ) {
        // List.copyOf yields unmodifiable lists, which the accessors return directly without
        // further copying.
        this.assets = List.copyOf(assets);
        this.documents = List.copyOf(documents);
        this.blobs = List.copyOf(blobs);
        this.compatibility = compatibility;
        this.encoded = encoded.clone();
        // Recomputed from the lists rather than sliced out of encoded; both paths produce the same
        // bytes because encode appends exactly this output.
        this.sourceCatalogHash = sha256(encodeSources(assets, documents, blobs));
        this.catalogHash = sha256(encoded);
    }

    /**
     * No blobs and an analysisOnly binding, so the result is never worldgenReady.
     */
    public static CompiledWorldgenCatalog compile(RuntimeAssetCatalog.Snapshot snapshot) {
        return compile(snapshot, List.of(), CatalogCompatibility.analysisOnly());
    }

    /** Compiles materialization-ready runtime assets together with their worldgen source blobs. */
    public static CompiledWorldgenCatalog compile(
            RuntimeAssetCatalog.Snapshot snapshot,
            Collection<CatalogBlob> sourceBlobs,
            CatalogCompatibility compatibility
    ) {
        Objects.requireNonNull(snapshot, "runtime asset snapshot");
        // A snapshot that is not materialization ready is rejected before any asset is converted.
        if (!snapshot.materializationReady()) {
            throw new IllegalArgumentException("blocked runtime assets cannot become a compiled worldgen catalog");
        }
        ArrayList<CatalogAsset> assets = new ArrayList<>(
                snapshot.buildingDefinitions().size() + snapshot.roadDefinitions().size());
        // Buildings and roads are appended in map order; the final order is imposed later by
        // ASSET_ORDER, so the order here has no effect on the bytes.
        snapshot.buildingDefinitions().values().forEach(definition -> assets.add(asset(definition)));
        snapshot.roadDefinitions().values().forEach(definition -> assets.add(asset(definition)));

        // Capacity covers one document per road profile plus the single settlement_config
        // document.
        ArrayList<CatalogDocument> documents = new ArrayList<>(snapshot.roadProfiles().size() + 1);
        snapshot.roadProfiles().forEach((id, profile) -> documents.add(new CatalogDocument(
                "road_profile", id, DtcJson.toJsonBytes(profile))));
        // The worldgen configuration always becomes exactly one document of kind settlement_config
        // with id runtime.
        documents.add(new CatalogDocument("settlement_config", "runtime",
                DtcJson.toJsonBytes(snapshot.worldgenConfiguration())));
        return compile(assets, documents, sourceBlobs, compatibility);
    }

    public static CompiledWorldgenCatalog compile(
            Collection<CatalogAsset> sourceAssets,
            Collection<CatalogDocument> sourceDocuments
    ) {
        return compile(sourceAssets, sourceDocuments, List.of(), CatalogCompatibility.analysisOnly());
    }

    /**
     * Same as the full overload with an analysisOnly binding, so payload checks can pass but
     * worldgenReady stays false.
     */
    public static CompiledWorldgenCatalog compile(
            Collection<CatalogAsset> sourceAssets,
            Collection<CatalogDocument> sourceDocuments,
            Collection<CatalogBlob> sourceBlobs
    ) {
        return compile(sourceAssets, sourceDocuments, sourceBlobs, CatalogCompatibility.analysisOnly());
    }

    public static CompiledWorldgenCatalog compile(
            Collection<CatalogAsset> sourceAssets,
            Collection<CatalogDocument> sourceDocuments,
            Collection<CatalogBlob> sourceBlobs,
            CatalogCompatibility compatibility
    ) {
        Objects.requireNonNull(sourceAssets, "catalog assets");
        Objects.requireNonNull(sourceDocuments, "catalog documents");
        Objects.requireNonNull(sourceBlobs, "catalog blobs");
        Objects.requireNonNull(compatibility, "catalog compatibility");

        // Each null element fails with a labelled NullPointerException; sorting happens before the
        // uniqueness checks, which only compare adjacent entries.
        List<CatalogAsset> assets = sourceAssets.stream()
                .map(value -> Objects.requireNonNull(value, "catalog asset"))
                .sorted(ASSET_ORDER).toList();
        List<CatalogDocument> documents = sourceDocuments.stream()
                .map(value -> Objects.requireNonNull(value, "catalog document"))
                .sorted(DOCUMENT_ORDER).toList();
        List<CatalogBlob> blobs = sourceBlobs.stream()
                .map(value -> Objects.requireNonNull(value, "catalog blob"))
                .sorted(BLOB_ORDER).toList();
        // The lists are freshly sorted, so the strict-order checks can only fail here on equal
        // keys, i.e. genuine duplicates.
        requireUniqueAssets(assets);
        requireUniqueDocuments(documents);
        requireUniqueBlobs(blobs);
        byte[] encoded = encode(assets, documents, blobs, compatibility);
        return new CompiledWorldgenCatalog(assets, documents, blobs, compatibility, encoded);
    }

    /** Verifies bytes before parsing and rejects every non-canonical serialization. */
    public static CompiledWorldgenCatalog readVerified(byte[] source, String expectedHash) {
        Objects.requireNonNull(source, "compiled catalog bytes");
        // The expected hash must be 64 lowercase hex characters; an uppercase hash is rejected
        // even if it names the same digest.
        requireHash(expectedHash, "compiled catalog hash");
        // The digest is checked before parsing, so bytes that do not match the expected hash never
        // reach the parser.
        if (!sha256(source).equals(expectedHash)) {
            throw new IllegalArgumentException("compiled catalog hash mismatch");
        }
        Parsed parsed = parse(source);
        // parse sorts every section, so input with sections out of order would still parse;
        // re-encoding and comparing rejects that and any other layout that decodes to the same
        // values.
        byte[] canonical = encode(parsed.assets(), parsed.documents(), parsed.blobs(), parsed.compatibility());
        if (!Arrays.equals(source, canonical)) {
            throw new IllegalArgumentException("compiled catalog bytes are not canonical");
        }
        // canonical equals source at this point, so the stored bytes and catalogHash match what
        // the caller supplied.
        return new CompiledWorldgenCatalog(parsed.assets(), parsed.documents(), parsed.blobs(),
                parsed.compatibility(), canonical);
    }

    public List<CatalogAsset> assets() { return assets; }
    public List<CatalogDocument> documents() { return documents; }
    public List<CatalogBlob> blobs() { return blobs; }
    public CatalogCompatibility compatibility() { return compatibility; }
    public byte[] encoded() { return encoded.clone(); }
    public String catalogHash() { return catalogHash; }
    public String sourceCatalogHash() { return sourceCatalogHash; }

    /** Every referenced structure part has a matching blob. */
    public boolean payloadComplete() {
        // A catalog with no assets, or assets with no parts, passes vacuously; blobs no part
        // refers to are allowed.
        Set<String> available = blobs.stream().map(CatalogBlob::sha256).collect(Collectors.toUnmodifiableSet());
        return assets.stream().flatMap(asset -> asset.parts().stream())
                .allMatch(part -> available.contains(part.sha256()));
    }

    /** Complete payload plus an explicit Minecraft/NeoForge/registry/provider compatibility binding. */
    public boolean worldgenReady() {
        // Both conditions are needed: all part hashes present as blobs and every compatibility
        // string field set to something other than unbound.
        return payloadComplete() && compatibility.worldgenBound();
    }

    public void requireWorldgenReady() {
        if (!worldgenReady()) {
            throw new IllegalStateException("compiled catalog is not bound and payload-complete");
        }
    }

    public int buildingCount() {
        // toIntExact throws ArithmeticException instead of truncating if the count exceeds int
        // range.
        return Math.toIntExact(assets.stream().filter(value -> value.type() == AssetType.BUILDING).count());
    }

    public int roadCount() {
        return Math.toIntExact(assets.stream().filter(value -> value.type() == AssetType.ROAD).count());
    }

    private static CatalogAsset asset(AssetDefinition definition) {
        List<PartRef> parts = definition.structureParts().stream().map(CompiledWorldgenCatalog::part).toList();
        // The canonical definition bytes are re-checked by the CatalogAsset constructor, which
        // decodes them and requires every field and part to match.
        return new CatalogAsset(definition.assetType(), definition.assetId(), definition.schemaVersion(),
                definition.contentHash(), DtcJson.encodeAssetDefinitionBytes(definition), parts);
    }

    private static PartRef part(StructurePart part) {
        return new PartRef(part.index(), part.bundlePath(), part.sha256());
    }

    private static byte[] encode(
            List<CatalogAsset> assets,
            List<CatalogDocument> documents,
            List<CatalogBlob> blobs,
            CatalogCompatibility compatibility
    ) {
        // Both streams are in memory, so an IOException is not expected and is rethrown as
        // IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                // Header fields must stay in exactly this order, because parse reads them back
                // positionally with no tags.
                output.write(MAGIC);
                output.writeInt(FORMAT_VERSION);
                // Unlike the fixed-length magic, the revision carries an int length prefix.
                writeBytes(output, COMPILER_REVISION.getBytes(StandardCharsets.UTF_8));
                writeString(output, compatibility.minecraftVersion());
                writeString(output, compatibility.neoForgeVersion());
                output.writeInt(compatibility.dataVersion());
                writeString(output, compatibility.registryFingerprint());
                writeString(output, compatibility.providerFingerprint());
                // These are the same bytes encodeSources returns, so sourceCatalogHash is the hash
                // of this trailing part of the encoding.
                output.write(encodeSources(assets, documents, blobs));
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory catalog encoding failed", impossible);
        }
    }

    private static byte[] encodeSources(
            List<CatalogAsset> assets,
            List<CatalogDocument> documents,
            List<CatalogBlob> blobs
    ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                // Every section starts with a big-endian int count, and every string or byte array
                // with an int length, matching readCount and readBytes.
                output.writeInt(assets.size());
                for (CatalogAsset asset : assets) {
                    writeString(output, asset.type().name());
                    writeString(output, asset.id());
                    output.writeInt(asset.schemaVersion());
                    writeString(output, asset.contentHash());
                    writeBytes(output, asset.canonicalDefinition());
                    output.writeInt(asset.parts().size());
                    // Parts are written in index order, since CatalogAsset stores them sorted by
                    // index.
                    for (PartRef part : asset.parts()) {
                        output.writeInt(part.index());
                        writeString(output, part.bundlePath());
                        writeString(output, part.sha256());
                    }
                }
                output.writeInt(documents.size());
                for (CatalogDocument document : documents) {
                    writeString(output, document.kind());
                    writeString(output, document.id());
                    writeBytes(output, document.canonicalBytes());
                }
                output.writeInt(blobs.size());
                for (CatalogBlob blob : blobs) {
                    writeString(output, blob.sha256());
                    writeBytes(output, blob.bytes());
                }
            }
            return bytes.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException("in-memory catalog encoding failed", impossible);
        }
    }

    /**
     * Reads fields in exactly the order encode writes them; any mismatch or early end fails with
     * IllegalArgumentException.
     */
    private static Parsed parse(byte[] source) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(source))) {
            // readNBytes returns fewer bytes on short input, which then fails this comparison
            // rather than throwing EOFException.
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new IllegalArgumentException("invalid compiled catalog magic");
            }
            if (input.readInt() != FORMAT_VERSION) {
                throw new IllegalArgumentException("unsupported compiled catalog format");
            }
            String compiler = new String(readBytes(input), StandardCharsets.UTF_8);
            if (!COMPILER_REVISION.equals(compiler)) {
                throw new IllegalArgumentException("unsupported compiled catalog compiler revision");
            }
            // Java evaluates constructor arguments left to right, so this matches the written
            // order: Minecraft version, NeoForge version, data version, registry fingerprint,
            // provider fingerprint.
            CatalogCompatibility compatibility = new CatalogCompatibility(
                    readString(input), readString(input), input.readInt(), readString(input), readString(input));

            int assetCount = readCount(input, "asset count");
            ArrayList<CatalogAsset> assets = new ArrayList<>(assetCount);
            for (int index = 0; index < assetCount; index++) {
                AssetType type;
                try {
                    // valueOf throws IllegalArgumentException for an unknown constant name; it is
                    // rewrapped with a catalog-specific message.
                    type = AssetType.valueOf(readString(input));
                } catch (IllegalArgumentException exception) {
                    throw new IllegalArgumentException("invalid compiled asset type", exception);
                }
                String id = readString(input);
                int schemaVersion = input.readInt();
                String contentHash = readString(input);
                byte[] definition = readBytes(input);
                int partCount = readCount(input, "part count");
                ArrayList<PartRef> parts = new ArrayList<>(partCount);
                for (int part = 0; part < partCount; part++) {
                    // Arguments are read left to right as index, bundle path, hash, the order
                    // encode writes them.
                    parts.add(new PartRef(input.readInt(), readString(input), readString(input)));
                }
                // The record constructor performs the full asset validation, including decoding
                // the canonical definition, so a malformed asset fails here.
                assets.add(new CatalogAsset(type, id, schemaVersion, contentHash, definition, parts));
            }

            int documentCount = readCount(input, "document count");
            ArrayList<CatalogDocument> documents = new ArrayList<>(documentCount);
            for (int index = 0; index < documentCount; index++) {
                documents.add(new CatalogDocument(readString(input), readString(input), readBytes(input)));
            }
            int blobCount = readCount(input, "blob count");
            ArrayList<CatalogBlob> blobs = new ArrayList<>(blobCount);
            for (int index = 0; index < blobCount; index++) {
                blobs.add(new CatalogBlob(readString(input), readBytes(input)));
            }
            // Exactly the declared sections must consume the input; even one extra byte is
            // rejected.
            if (input.read() != -1) {
                throw new IllegalArgumentException("compiled catalog has trailing bytes");
            }
            // Sorting here makes parse accept out-of-order input; readVerified rejects it
            // afterwards through the re-encode comparison.
            List<CatalogAsset> orderedAssets = assets.stream().sorted(ASSET_ORDER).toList();
            List<CatalogDocument> orderedDocuments = documents.stream().sorted(DOCUMENT_ORDER).toList();
            List<CatalogBlob> orderedBlobs = blobs.stream().sorted(BLOB_ORDER).toList();
            requireUniqueAssets(orderedAssets);
            requireUniqueDocuments(orderedDocuments);
            requireUniqueBlobs(orderedBlobs);
            return new Parsed(orderedAssets, orderedDocuments, orderedBlobs, compatibility);
        } catch (EOFException exception) {
            throw new IllegalArgumentException("truncated compiled catalog", exception);
        } catch (IOException exception) {
            throw new IllegalArgumentException("cannot read compiled catalog", exception);
        }
    }

    private static int readCount(DataInputStream input, String label) throws IOException {
        int count = input.readInt();
        // Every counted element occupies at least one byte, so a count above the remaining bytes
        // can never be satisfied; rejecting it early stops a forged count from driving a huge
        // ArrayList allocation. For a ByteArrayInputStream, available() is the exact remaining
        // length, e.g. 10 bytes left rejects a count of 11.
        if (count < 0 || count > input.available()) {
            throw new IllegalArgumentException("invalid compiled catalog " + label);
        }
        return count;
    }

    private static byte[] readBytes(DataInputStream input) throws IOException {
        int length = input.readInt();
        // Same bound as readCount; the length check below is a second guard in case readNBytes
        // returns short.
        if (length < 0 || length > input.available()) {
            throw new IllegalArgumentException("invalid compiled catalog byte length");
        }
        byte[] value = input.readNBytes(length);
        if (value.length != length) {
            throw new EOFException("truncated compiled catalog field");
        }
        return value;
    }

    private static String readString(DataInputStream input) throws IOException {
        // Malformed UTF-8 decodes with replacement characters, which re-encode to different bytes,
        // so readVerified's canonical comparison rejects such input.
        return new String(readBytes(input), StandardCharsets.UTF_8);
    }

    private static void writeBytes(DataOutputStream output, byte[] value) throws IOException {
        output.writeInt(value.length);
        output.write(value);
    }

    private static void writeString(DataOutputStream output, String value) throws IOException {
        writeBytes(output, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keyed by id alone, so a building and a road sharing an id are rejected as duplicates even
     * though ASSET_ORDER would place them apart.
     */
    private static void requireUniqueAssets(List<CatalogAsset> assets) {
        Set<String> keys = new HashSet<>();
        CatalogAsset previous = null;
        for (CatalogAsset asset : assets) {
            String key = asset.id();
            if (!keys.add(key)) {
                throw new IllegalArgumentException("duplicate compiled asset " + asset.id());
            }
            // With sorted input this catches equal type and id; with unsorted input it rejects any
            // descending pair.
            if (previous != null && ASSET_ORDER.compare(previous, asset) >= 0) {
                throw new IllegalArgumentException("compiled assets are not strictly ordered");
            }
            previous = asset;
        }
    }

    private static void requireUniqueDocuments(List<CatalogDocument> documents) {
        Set<String> keys = new HashSet<>();
        CatalogDocument previous = null;
        for (CatalogDocument document : documents) {
            // Kinds cannot contain NUL, so the separator keeps kind a with id bc distinct from
            // kind ab with id c.
            String key = document.kind() + "\0" + document.id();
            if (!keys.add(key)) {
                throw new IllegalArgumentException("duplicate compiled catalog document " + key);
            }
            if (previous != null && DOCUMENT_ORDER.compare(previous, document) >= 0) {
                throw new IllegalArgumentException("compiled catalog documents are not strictly ordered");
            }
            previous = document;
        }
    }

    private static void requireUniqueBlobs(List<CatalogBlob> blobs) {
        String previous = null;
        for (CatalogBlob blob : blobs) {
            // Only adjacent hashes are compared, which finds every duplicate because the list is
            // sorted by hash; the first iteration compares against null and never matches.
            if (blob.sha256().equals(previous)) {
                throw new IllegalArgumentException("duplicate compiled catalog blob " + previous);
            }
            previous = blob.sha256();
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() produces lowercase output, so the result always satisfies
            // requireHash's pattern.
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    private static void requireHash(String value, String label) {
        // Exactly 64 lowercase hex digits, the length of a SHA-256 digest in hex.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("invalid " + label);
        }
    }

    public record CatalogAsset(
            AssetType type,
            String id,
            int schemaVersion,
            String contentHash,
            byte[] canonicalDefinition,
            List<PartRef> parts
    ) {
        public CatalogAsset {
            type = Objects.requireNonNull(type, "asset type");
            // The id is replaced by its canonical form from AssetIds, and every later comparison
            // uses that normalized value.
            id = AssetIds.parse(id).canonical();
            if (schemaVersion < 1) {
                throw new IllegalArgumentException("invalid asset schema version");
            }
            requireHash(contentHash, "asset content hash");
            // Copied on the way in and cloned on every read, so the stored definition cannot be
            // changed from outside.
            canonicalDefinition = Objects.requireNonNull(canonicalDefinition, "canonical definition").clone();
            parts = parts.stream().map(value -> Objects.requireNonNull(value, "part"))
                    .sorted(Comparator.comparingInt(PartRef::index)).toList();
            HashSet<Integer> indices = new HashSet<>();
            HashSet<String> paths = new HashSet<>();
            for (PartRef part : parts) {
                // Parts must be unique in both index and bundle path; either repeat is rejected.
                if (!indices.add(part.index()) || !paths.add(part.bundlePath())) {
                    throw new IllegalArgumentException("duplicate compiled structure part");
                }
            }
            // After sorting, indices must read 0, 1, 2 and so on; for example indices 0 and 2 fail
            // at position 1.
            for (int expected = 0; expected < parts.size(); expected++) {
                if (parts.get(expected).index() != expected) {
                    throw new IllegalArgumentException("compiled structure part indices must be dense from zero");
                }
            }
            // The parts list is redundant; accept it only if it is exactly the part
            // manifest of the embedded canonical definition.
            AssetDefinition decoded;
            try {
                // Any runtime failure from decoding is turned into IllegalArgumentException so
                // callers see one failure type.
                decoded = DtcJson.decodeAssetDefinition(canonicalDefinition);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("invalid canonical asset definition", exception);
            }
            // Besides matching fields, the bytes must equal the re-encoded decoded definition, so
            // only one JSON form per definition is accepted.
            if (decoded.assetType() != type || !decoded.assetId().equals(id)
                    || decoded.schemaVersion() != schemaVersion
                    || !decoded.contentHash().equals(contentHash)
                    || !DtcJson.encodeAssetDefinition(decoded)
                            .equals(new String(canonicalDefinition, StandardCharsets.UTF_8))) {
                throw new IllegalArgumentException("compiled asset fields differ from its canonical definition");
            }
            List<PartRef> decodedParts = decoded.structureParts().stream()
                    .map(CompiledWorldgenCatalog::part).toList();
            // Record equality compares index, path and hash in order; since parts are sorted by
            // index, the definition must list its parts in index order too.
            if (!decodedParts.equals(parts)) {
                throw new IllegalArgumentException("compiled asset parts differ from its canonical definition");
            }
        }

        @Override public byte[] canonicalDefinition() { return canonicalDefinition.clone(); }
    }

    public record PartRef(int index, String bundlePath, String sha256) {
        public PartRef {
            // Only non-negativity is checked here; density from zero is enforced by CatalogAsset.
            if (index < 0) throw new IllegalArgumentException("negative structure part index");
            if (bundlePath == null || bundlePath.isBlank()) {
                throw new IllegalArgumentException("empty structure part path");
            }
            requireHash(sha256, "structure part hash");
        }
    }

    public record CatalogDocument(String kind, String id, byte[] canonicalBytes) {
        public CatalogDocument {
            // Kinds start with a lowercase letter followed by lowercase letters, digits,
            // underscore, dot or hyphen; road_profile and settlement_config both pass.
            if (kind == null || !kind.matches("[a-z][a-z0-9_.-]*")) {
                throw new IllegalArgumentException("invalid catalog document kind");
            }
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("empty catalog document id");
            }
            canonicalBytes = Objects.requireNonNull(canonicalBytes, "canonical document bytes").clone();
        }

        @Override public byte[] canonicalBytes() { return canonicalBytes.clone(); }
    }

    public record CatalogBlob(String sha256, byte[] bytes) {
        public CatalogBlob {
            requireHash(sha256, "catalog blob hash");
            bytes = Objects.requireNonNull(bytes, "catalog blob bytes").clone();
            // The content hash is recomputed and checked on every construction, including blobs
            // read back by parse, so a blob's hash always describes its bytes.
            if (!CompiledWorldgenCatalog.sha256(bytes).equals(sha256)) {
                throw new IllegalArgumentException("catalog blob hash mismatch");
            }
        }

        @Override public byte[] bytes() { return bytes.clone(); }
    }

    public record CatalogCompatibility(
            String minecraftVersion,
            String neoForgeVersion,
            int dataVersion,
            String registryFingerprint,
            String providerFingerprint
    ) {
        /**
         * Sentinel accepted in place of a real version or fingerprint; its presence in any string
         * field makes worldgenBound false.
         */
        private static final String UNBOUND = "unbound";

        public CatalogCompatibility {
            minecraftVersion = requireToken(minecraftVersion, "Minecraft version");
            neoForgeVersion = requireToken(neoForgeVersion, "NeoForge version");
            // Zero is allowed because analysisOnly uses it.
            if (dataVersion < 0) throw new IllegalArgumentException("negative data version");
            registryFingerprint = requireFingerprintOrUnbound(registryFingerprint, "registry fingerprint");
            providerFingerprint = requireFingerprintOrUnbound(providerFingerprint, "provider fingerprint");
        }

        /** A legal source-analysis artifact with no runtime compatibility binding. */
        public static CatalogCompatibility analysisOnly() {
            return new CatalogCompatibility(UNBOUND, UNBOUND, 0, UNBOUND, UNBOUND);
        }
        public boolean worldgenBound() {
            // dataVersion is not consulted; only the four string fields decide whether the binding
            // is usable for worldgen.
            return !UNBOUND.equals(minecraftVersion) && !UNBOUND.equals(neoForgeVersion)
                    && !UNBOUND.equals(registryFingerprint) && !UNBOUND.equals(providerFingerprint);
        }

        private static String requireToken(String value, String label) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("empty " + label);
            }
            return value;
        }

        private static String requireFingerprintOrUnbound(String value, String label) {
            // The sentinel passes as is; any other value must be a 64-character lowercase hex
            // fingerprint.
            if (UNBOUND.equals(value)) {
                return value;
            }
            requireHash(value, label);
            return value;
        }
    }

    /**
     * Holds parse results after sorting and duplicate checks, before readVerified's canonical
     * comparison.
     */
    private record Parsed(
            List<CatalogAsset> assets,
            List<CatalogDocument> documents,
            List<CatalogBlob> blobs,
            CatalogCompatibility compatibility
    ) {
    }
}
