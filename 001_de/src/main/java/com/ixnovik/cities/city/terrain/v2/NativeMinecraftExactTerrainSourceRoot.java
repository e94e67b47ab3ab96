/*
 * Computes a SHA-256 root over the overworld's carver setup so a terrain source descriptor can be
 * pinned to exact carver inputs. capture first checks that the coarse context and classifier
 * snapshot belong to the running server. captureInputs then walks the carver registry, the
 * uncarvable block tag and every possible biome's carver list, turning each into canonical text
 * through carverPayload, replaceableMembers and canonicalJson, and canonicalInputs folds the three
 * sorted maps into one hex digest. capture runs that walk twice and re-checks the registry and
 * reload owners, so a change during capture fails with IllegalArgumentException instead of
 * producing a mixed root.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.JsonOps;

import de.calsator.neofab.Bruecke2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.carver.CanyonWorldCarver;
import net.minecraft.world.level.levelgen.carver.CaveWorldCarver;
import net.minecraft.world.level.levelgen.carver.WorldCarver;
import net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight;

/**
 * Exact carver inventory and root. Every registered carver is serialized through its native codec.
 * Each possible biome's carver selection, in generation-settings order, and each carver's effective
 * uncarvable-tag membership are hashed canonically.
 */
public final class NativeMinecraftExactTerrainSourceRoot {
    /**
     * Fed first into both the final root digest and the effective-inputs digest, so changing this
     * string changes every root computed here.
     */
    public static final String SCHEMA = "dtc-cities:native-minecraft-carvers-source-root:v2-neoforge26.3";
    public static final int MAX_REGISTRY_ENTRIES = 4_096;
    public static final int MAX_TAG_MEMBERS = 4_096;
    /**
     * Limits the running sum of identifier, payload and member lengths across a whole capture; the
     * sums are kept in long so they cannot overflow before the check.
     */
    public static final int MAX_TOTAL_CHARACTERS = 16 * 1024 * 1024;
    /**
     * Limits one canonical carver JSON string; it is checked while the JSON is built and again
     * when canonicalInputs reads a payload back.
     */
    private static final int MAX_MEMBER_CHARACTERS = 1024 * 1024;
    /**
     * The node limit counts every object, array and primitive visited by appendJson for one
     * carver, not per level.
     */
    private static final int MAX_JSON_NODES = 1_000_000;
    private static final int MAX_JSON_DEPTH = 128;
    private static final Set<Class<?>> HEIGHT_TYPES = Set.of(ConstantHeight.class, UniformHeight.class,
            BiasedToBottomHeight.class, VeryBiasedToBottomHeight.class, TrapezoidHeight.class);
    private static final Set<String> FLOAT_TYPES = Set.of("minecraft:constant", "minecraft:uniform",
            "minecraft:clamped_normal", "minecraft:trapezoid");

    private NativeMinecraftExactTerrainSourceRoot() {
    }

    /**
     * The descriptor must come from a complete-worldgen context, where the generator and settings
     * roots are equal. The returned receipt copies its seed, dimension and height range and swaps
     * in the new root with a fixed natural stage.
     */
    public static Receipt capture(MinecraftServer server,
            NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot snapshot,
            NativeMinecraftCoarseSurfaceSource.Context context) {
        Objects.requireNonNull(server, "actual exact-source server");
        Objects.requireNonNull(snapshot, "actual exact-source classifier");
        Objects.requireNonNull(context, "actual coarse world context");
        // Validates the context against both server and snapshot before any registry is read; the
        // same pair of checks runs again after capture.
        context.requireSource(server, snapshot);
        ServerLevel level = server.overworld();
        // The reload managers are kept so that, after the two captures, identity comparison can
        // show a resource reload did not replace them mid-capture.
        ReloadableServerResources resources =
                ((MinecraftServer.ReloadableResources) Bruecke2.serverResources(server)).managers();
        snapshot.requireSource(server, resources);
        SourceDescriptor descriptor = context.descriptor();
        require(descriptor.generatorRootSha256().equals(descriptor.settingsRootSha256()),
                "Exact source requires the actual complete-worldgen coarse context");
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        MinecraftTerrainCaptureCapability.requireGenerator(generator);
        MinecraftTerrainCaptureCapability.requireStructureManager(level.structureManager());
        Registry<WorldCarver> registry = level.registryAccess().lookupOrThrow(Registries.CARVER);
        Registry<Block> blockRegistry = level.registryAccess().lookupOrThrow(Registries.BLOCK);
        Registry<Biome> biomeRegistry = level.registryAccess().lookupOrThrow(Registries.BIOME);
        // Block identifiers are taken from this registry, so it must be the built-in static block
        // registry itself, not an equal copy.
        require(blockRegistry == BuiltInRegistries.BLOCK,
                "Exact source has a foreign static block registry");
        // The ops come from the level's registry access, so registry-backed values inside a carver
        // encode against the same registries that are checked here.
        RegistryOps<JsonElement> ops = level.registryAccess().createSerializationContext(JsonOps.INSTANCE);
        String inputs = captureInputs(registry, blockRegistry, biomeRegistry, generator.getBiomeSource(), ops);
        // Recorded between the two captures and compared again below; it also becomes the
        // receipt's configured carver count.
        int size = registry.size();
        // A second full capture must yield the identical hex digest; any carver, tag or biome
        // selection that changed between the two walks makes requireUnchanged throw.
        requireUnchanged(inputs, captureInputs(registry, blockRegistry, biomeRegistry,
                generator.getBiomeSource(), ops));
        context.requireSource(server, snapshot);
        snapshot.requireSource(server,
                ((MinecraftServer.ReloadableResources) Bruecke2.serverResources(server)).managers());
        // Checks by identity, not equality, that the level, reload managers, descriptor and all
        // three registries are still the objects used for capture.
        require(server.overworld() == level
                && ((MinecraftServer.ReloadableResources) Bruecke2.serverResources(server)).managers() == resources
                && context.descriptor() == descriptor
                && level.registryAccess().lookupOrThrow(Registries.CARVER) == registry
                && level.registryAccess().lookupOrThrow(Registries.BIOME) == biomeRegistry
                && level.registryAccess().lookupOrThrow(Registries.BLOCK) == blockRegistry
                && registry.size() == size,
                "Exact source registry or reload owners changed during capture");
        // Root digest order is schema, canonical root, generator root, classifier root, then the
        // inputs digest; reordering this list changes every root.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        for (String part : List.of(SCHEMA, descriptor.canonicalRootSha256(),
                descriptor.generatorRootSha256(), descriptor.classifierRootSha256(), inputs)) {
            ExactTerrainSourceDescriptor.put(digest, part);
        }
        // A SHA-256 digest formatted by HexFormat.of() is 64 lowercase hex characters.
        String root = HexFormat.of().formatHex(digest.digest());
        return new Receipt(new ExactTerrainSourceDescriptor(descriptor.worldSeed(), descriptor.dimensionId(),
                descriptor.minimumY(), descriptor.maximumYExclusive(), root, descriptor.classifierRootSha256(),
                NaturalStage.FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND), size);
    }

    /**
     * Returns the effective-inputs digest for one pass. Carvers are visited in sorted identifier
     * order, while each biome's carver list keeps its generation-settings order, because that
     * order is part of what is hashed.
     */
    private static String captureInputs(Registry<WorldCarver> registry, Registry<Block> blockRegistry,
            Registry<Biome> biomeRegistry, BiomeSource source, RegistryOps<JsonElement> ops) {
        require(registry.size() > 0 && registry.size() <= MAX_REGISTRY_ENTRIES,
                "Configured-carver registry is empty or exceeds its budget");
        TreeMap<String, String> payloads = new TreeMap<>();
        TreeMap<String, List<String>> memberships = new TreeMap<>();
        TreeMap<String, List<String>> selections = new TreeMap<>();
        // One budget spans the carver loop and the biome loop, so a large carver set leaves less
        // room for biome selections.
        long total = 0L;
        for (Identifier identifier : new TreeSet<>(registry.keySet())) {
            String id = canonicalId(identifier.toString());
            WorldCarver carver = Objects.requireNonNull(registry.getValue(identifier),
                    "registered configured carver");
            // The membership list is read from the block registry's uncarvable tag; its length is
            // added to the budget once for each carver.
            List<String> list = replaceableMembers(carver, blockRegistry);
            String payload = carverPayload(carver, ops);
            total += (long) (id.length() + payload.length());
            for (String member : list) {
                total += (long) member.length();
            }
            // Checked after each carver, so an oversized registry stops at the first carver that
            // pushes the sum past 16 MiB.
            require(total <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
            payloads.put(id, payload);
            memberships.put(id, list);
        }
        require(source.possibleBiomes().size() <= MAX_REGISTRY_ENTRIES,
                "Possible-biome budget exceeded");
        // A possible biome must have a registry key, and its value must be the same object the
        // biome registry returns for that key.
        for (Holder<Biome> holder : source.possibleBiomes()) {
            Identifier identifier = holder.unwrapKey().orElseThrow(() ->
                    new IllegalArgumentException("Unregistered possible biome")).identifier();
            Biome biome = holder.value();
            // The exact Biome class is required, so subclasses are rejected even when registered.
            require(biomeRegistry.getValue(identifier) == biome && biome.getClass() == Biome.class,
                    "Foreign or unsupported possible biome implementation");
            ArrayList<String> list = new ArrayList<>();
            for (Holder<?> carverHolder : biome.getGenerationSettings().getCarvers()) {
                require(list.size() < MAX_REGISTRY_ENTRIES, "Biome carver selection budget exceeded");
                Identifier carverId = carverHolder.unwrapKey().orElseThrow(() ->
                        new IllegalArgumentException("Unregistered biome carver selection")).identifier();
                // A carver holder resolves only if the carver registry returns the very same value
                // for its key; a value from another registry fails here.
                require(registry.getValue(carverId) == carverHolder.value(),
                        "Biome carver refers to a foreign registry value");
                String id = canonicalId(carverId.toString());
                // Payloads were filled above, so this rejects a biome that selects a carver the
                // registry walk never saw.
                require(payloads.containsKey(id), "Biome carver is absent from the captured registry");
                list.add(id);
                total += id.length();
                require(total <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
            }
            // Map.put returns the previous value, so a non-null result means two holders mapped to
            // the same biome identifier.
            require(selections.put(canonicalId(identifier.toString()), List.copyOf(list)) == null,
                    "Duplicate possible biome identity");
        }
        return canonicalInputs(payloads, memberships, selections);
    }

    /**
     * Only the cave and canyon carver classes with their own map codecs are accepted; anything
     * else throws before encoding. The encoded result goes through canonicalJson, so key order in
     * the codec output does not affect the text.
     */
    static String carverPayload(WorldCarver carver, RegistryOps<JsonElement> ops) {
        Objects.requireNonNull(carver, "configured carver");
        Objects.requireNonNull(ops, "actual registry serialization context");
        require(carver.getClass() == CaveWorldCarver.class || carver.getClass() == CanyonWorldCarver.class,
                "Unsupported native26.3 carver subclass");
        require(carver.codec() == CaveWorldCarver.MAP_CODEC || carver.codec() == CanyonWorldCarver.MAP_CODEC,
                "Native carver codec identity changed");
        // getOrThrow turns a codec encoding error into an exception instead of yielding a partial
        // payload.
        return canonicalJson(WorldCarver.DIRECT_CODEC.encodeStart(ops, carver).getOrThrow());
    }

    /**
     * Returns the sorted, duplicate-free identifiers of the block registry's uncarvable tag; the
     * carver argument is only null-checked.
     */
    static List<String> replaceableMembers(WorldCarver carver, Registry<Block> registry) {
        Objects.requireNonNull(carver);
        Objects.requireNonNull(registry);
        HolderSet.Named<Block> named = registry.get(BlockTags.UNCARVABLE).orElseThrow(() ->
                new IllegalArgumentException("Missing native uncarvable tag"));
        // An unbound tag or one that cannot serialize in this registry would not reflect the
        // registry's live contents, so both are rejected.
        require(named.isBound() && named.canSerializeIn(registry),
                "Foreign or unbound native carving-exclusion tag");
        TreeSet<String> set = new TreeSet<>();
        for (Holder<Block> holder : named) {
            require(set.size() < MAX_TAG_MEMBERS, "Carving exclusion membership budget exceeded");
            Identifier identifier = holder.unwrapKey().orElseThrow().identifier();
            // Each tag member must be the registry's own holder and value for its identifier,
            // compared by identity.
            require(registry.get(identifier).orElseThrow() == holder
                    && registry.getValue(identifier) == holder.value(),
                    "Foreign carving-exclusion holder");
            // TreeSet.add returns false for a repeated identifier, which is treated as an error
            // instead of being merged quietly.
            require(set.add(canonicalId(identifier.toString())),
                    "Duplicate carving-exclusion member");
        }
        return List.copyOf(set);
    }

    /**
     * Re-validates and re-canonicalizes its maps before hashing, so maps built by other code hash
     * the same way as captured ones. Memberships must cover exactly the payload identifiers.
     */
    static String canonicalInputs(Map<String, String> payloads, Map<String, List<String>> memberships,
            Map<String, List<String>> selections) {
        Objects.requireNonNull(payloads);
        Objects.requireNonNull(memberships);
        Objects.requireNonNull(selections);
        require(!payloads.isEmpty() && payloads.size() <= MAX_REGISTRY_ENTRIES
                && payloads.keySet().equals(memberships.keySet())
                && selections.size() <= MAX_REGISTRY_ENTRIES,
                "Exact carver inventories are incomplete or exceed their budget");
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        // The suffixed schema keeps this digest distinct from the root digest built in capture.
        ExactTerrainSourceDescriptor.put(digest,
                SCHEMA + ":effective-inputs");
        // Counts go in before their entries, so one long list and two shorter lists feed different
        // sequences into the digest.
        ExactTerrainSourceDescriptor.put(digest, payloads.size());
        long total = 0L;
        for (Map.Entry<String, String> entry : new TreeMap<>(payloads).entrySet()) {
            String id = canonicalId(entry.getKey());
            String payload = Objects.requireNonNull(entry.getValue());
            require(payload.length() <= MAX_MEMBER_CHARACTERS,
                    "Configured-carver payload exceeds its budget");
            // Parsing and re-canonicalizing makes, for example, {"b":1,"a":2} and {"a":2,"b":1}
            // hash identically.
            String json = canonicalJson(JsonParser.parseString(payload));
            List<String> list = Objects.requireNonNull(memberships.get(id));
            require(list.size() <= MAX_TAG_MEMBERS, "Replaceable membership exceeds its budget");
            TreeSet<String> set = new TreeSet<>();
            for (String member : list) {
                // Members are re-sorted through the set, so the incoming list order does not
                // matter for memberships, unlike biome selections.
                require(set.add(canonicalId(member)), "Duplicate replaceable block identity");
            }
            ExactTerrainSourceDescriptor.put(digest, id);
            ExactTerrainSourceDescriptor.put(digest, json);
            ExactTerrainSourceDescriptor.put(digest, set.size());
            total += (long) (id.length() + json.length());
            for (String member : set) {
                ExactTerrainSourceDescriptor.put(digest, member);
                total += (long) member.length();
            }
            require(total <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
        }
        ExactTerrainSourceDescriptor.put(digest, selections.size());
        // Selection lists are hashed in the given order, so two biomes with the same carvers in a
        // different order give different digests.
        for (Map.Entry<String, List<String>> entry : new TreeMap<>(selections).entrySet()) {
            String id = canonicalId(entry.getKey());
            List<String> list = Objects.requireNonNull(entry.getValue());
            require(list.size() <= MAX_TAG_MEMBERS, "Biome carver selection exceeds its budget");
            ExactTerrainSourceDescriptor.put(digest, id);
            ExactTerrainSourceDescriptor.put(digest, list.size());
            total += id.length();
            for (String member : list) {
                // A selected carver without a captured payload would make the digest describe
                // carvers that were never serialized.
                require(payloads.containsKey(canonicalId(member)),
                        "Biome selection has an uncaptured carver");
                ExactTerrainSourceDescriptor.put(digest, member);
                total += member.length();
            }
            require(total <= MAX_TOTAL_CHARACTERS, "Exact carver input character budget exceeded");
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Both arguments are effective-inputs digests; a null first argument throws
     * NullPointerException rather than the capture message.
     */
    static void requireUnchanged(String before, String after) {
        require(Objects.requireNonNull(before).equals(after),
                "Configured-carver values or effective memberships changed during capture");
    }

    private static String canonicalJson(JsonElement element) {
        StringBuilder builder = new StringBuilder();
        // The one-element array is a node counter shared by every recursive call for this element.
        appendJson(element, builder, 0, new int[1]);
        return builder.toString();
    }

    private static void appendJson(JsonElement element, StringBuilder builder, int depth, int[] counter) {
        // Depth counts nesting from zero at the top element, so 129 nested levels fail; the
        // counter is incremented before it is compared.
        require(depth <= MAX_JSON_DEPTH && ++counter[0] <= MAX_JSON_NODES,
                "Carver JSON depth/node budget exceeded");
        if (element.isJsonObject()) {
            builder.append('{');
            boolean first = true;
            // Object keys are written in sorted order, while array elements keep their order,
            // because array order can carry meaning.
            for (String key : new TreeSet<>(element.getAsJsonObject().keySet())) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                // Writing the key as a JsonPrimitive produces a quoted, escaped JSON string
                // instead of raw text.
                builder.append(new JsonPrimitive(key)).append(':');
                appendJson(element.getAsJsonObject().get(key), builder, depth + 1, counter);
            }
            builder.append('}');
        } else if (element.isJsonArray()) {
            builder.append('[');
            boolean first = true;
            for (JsonElement child : element.getAsJsonArray()) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                appendJson(child, builder, depth + 1, counter);
            }
            builder.append(']');
        } else {
            // Primitives and null use Gson's own JSON text, so strings stay quoted and escaped.
            builder.append(element);
        }
        // Checked after every element, so an oversized payload stops soon after crossing 1 MiB
        // instead of being fully built first.
        require(builder.length() <= MAX_MEMBER_CHARACTERS, "Carver JSON character budget exceeded");
    }

    /**
     * Only checks and returns the identifier unchanged: "minecraft:cave" passes, while
     * "Minecraft:Cave" or an identifier without a colon throws.
     */
    private static String canonicalId(String id) {
        require(id != null && id.length() <= 256
                && id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+"),
                "Invalid exact carver input registry identifier");
        return id;
    }

    /**
     * Every validation failure in this class goes through here as IllegalArgumentException with
     * the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Receipts are only created by capture, through the private constructor.
     */
    public static final class Receipt {
        private final ExactTerrainSourceDescriptor descriptor;
        /**
         * This is the carver registry size recorded during capture.
         */
        private final int configuredCarverCount;
        private Receipt(ExactTerrainSourceDescriptor descriptor, int configuredCarverCount) {
            this.descriptor = descriptor;
            this.configuredCarverCount = configuredCarverCount;
        }
        public ExactTerrainSourceDescriptor descriptor() { return descriptor; }
        public String rootSha256() { return descriptor.sourceRootSha256(); }
        public int configuredCarverCount() { return configuredCarverCount; }
        /**
         * Both flags return false for every receipt, so a receipt from this class never reports
         * runtime eligibility or materialization authority.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }
}
