/*
 * Expands one stone-side family definition into 16x32 sprites during atlas loading. run resolves
 * the material textures plus one rock texture, builds a plan of distinct half-side recipes, keeps
 * only the recipes reached by a configured center slot, and registers one SideLoader per kept
 * recipe. All loaders of a family share one FamilyImages, whose lazily loaded inputs are
 * reference-counted by the number of loaders, and one rejected flag. A single bad input or failed
 * sprite therefore drops the remaining sprites of that family. Each loader validates the shared
 * inputs once, then paints a material cap over a rock column through generateValidated.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.sources.LazyLoadedImage;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/// Atlas-time stone-transition family keyed by half-sides.
///
/// Each sprite is a 16x32 strip: a material cap sampled from the palette
/// textures on top of a column taken from the rock texture.
public record DtcStoneSideSource(List<Identifier> materials, Identifier rock, Identifier output,
        boolean mirroredLower, List<Integer> centerSlots) implements SpriteSource {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Upper bound on the number of materials; it also bounds center slot values and EdgeRecipe
     * slot indices.
     */
    private static final int MAX_MATERIAL_COUNT = 8;
    /**
     * One output column per half-side pixel, and the full height of the 32-pixel rock texture.
     */
    static final int WIDTH = 16;
    static final int HEIGHT = 32;
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("b7_biomes",
            "stone_sides");
    /**
     * Accepts two to eight ids and rejects duplicates by comparing the list size with the size of
     * a HashSet built from it. The constructor enforces the same rule.
     */
    private static final Codec<List<Identifier>> MATERIALS_CODEC = Identifier.CODEC.listOf(2, MAX_MATERIAL_COUNT)
            .validate(values -> new HashSet<>(values).size() == values.size()
                    ? DataResult.success(values)
                    : DataResult.error(() -> "Stone-side material IDs must be unique"));
    /**
     * Center slots are 1-based (1..8) because slot 0 stands for an empty sample in plan. The
     * constructor later narrows the upper bound to the real material count through centerMask.
     */
    private static final Codec<List<Integer>> CENTER_SLOTS_CODEC = Codec.intRange(1, MAX_MATERIAL_COUNT)
            .listOf(1, MAX_MATERIAL_COUNT)
            .validate(values -> new HashSet<>(values).size() == values.size()
                    ? DataResult.success(values)
                    : DataResult.error(() -> "Ground-side center slots must be unique"));

    /**
     * mirrored_lower defaults to false and center_slots to an empty list. centerMask treats an
     * empty list as allowing every material slot as a center.
     */
    public static final MapCodec<DtcStoneSideSource> MAP_CODEC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    MATERIALS_CODEC.fieldOf("materials").forGetter(DtcStoneSideSource::materials),
                    Identifier.CODEC.fieldOf("rock").forGetter(DtcStoneSideSource::rock),
                    Identifier.CODEC.fieldOf("output").forGetter(DtcStoneSideSource::output),
                    Codec.BOOL.optionalFieldOf("mirrored_lower", false)
                            .forGetter(DtcStoneSideSource::mirroredLower),
                    CENTER_SLOTS_CODEC.optionalFieldOf("center_slots", List.<Integer>of())
                            .forGetter(DtcStoneSideSource::centerSlots))
                    .apply(instance, DtcStoneSideSource::new));

    /**
     * The shorter constructors default to no mirroring and an empty center list, which allows all
     * slots.
     */
    public DtcStoneSideSource(List<Identifier> materials, Identifier rock, Identifier output) {
        this(materials, rock, output, false, List.of());
    }

    public DtcStoneSideSource(List<Identifier> materials, Identifier rock, Identifier output,
            boolean mirroredLower) {
        this(materials, rock, output, mirroredLower, List.of());
    }

    /**
     * Copies both lists, and List.copyOf also rejects null elements. It then checks the materials
     * count and uniqueness, and calls centerMask only to validate the slots. A slot such as 4 with
     * three materials therefore fails here, not at atlas time.
     */
    public DtcStoneSideSource(List<Identifier> materials, Identifier rock, Identifier output,
            boolean mirroredLower, List<Integer> centerSlots) {
        materials = List.copyOf(Objects.requireNonNull(materials, "materials"));
        rock = Objects.requireNonNull(rock, "rock");
        output = Objects.requireNonNull(output, "output");
        centerSlots = List.copyOf(Objects.requireNonNull(centerSlots, "centerSlots"));
        if (materials.size() < 2 || materials.size() > MAX_MATERIAL_COUNT
                || new HashSet<>(materials).size() != materials.size()) {
            throw new IllegalArgumentException(
                    "Ground-side source requires two to eight distinct materials");
        }
        centerMask(materials.size(), centerSlots);
        this.materials = materials;
        this.rock = rock;
        this.output = output;
        this.mirroredLower = mirroredLower;
        this.centerSlots = centerSlots;
    }

    @Override
    public MapCodec<DtcStoneSideSource> codec() {
        return MAP_CODEC;
    }

    @Override
    public void run(ResourceManager resourceManager, Output output) {
        // Ground-side families always reserve the rock input at index n.
        List<Identifier> inputs = new ArrayList<>(materials);
        inputs.add(rock);

        List<Identifier> files = new ArrayList<>(inputs.size());
        List<Resource> resources = new ArrayList<>(inputs.size());
        for (Identifier input : inputs) {
            Identifier file = TEXTURE_ID_CONVERTER.idToFile(input);
            var resource = resourceManager.getResource(file);
            // Returning here registers nothing for the family. files and resources stay
            // index-aligned with inputs, materials first and rock last, and FamilyImages.generate
            // relies on that order.
            if (resource.isEmpty() || unsupportedMetadata(resource.get(), file)) {
                LOGGER.warn("Skipping DTC stone-side family {}: unavailable/static input {}",
                        this.output, file);
                return;
            }
            files.add(file);
            resources.add(resource.get());
        }

        // Recipe codes come from plan in first-seen order. activeCodes keeps only the codes whose
        // reachable centers include an allowed center slot.
        Plan plan = plan(materials.size());
        List<Integer> activeCodes = plan.activeCodes(centerSlots);
        // The reference count equals the number of sprites registered below, because each
        // SideLoader releases the shared images exactly once, either in get or in discard.
        FamilyImages images = new FamilyImages(files, resources, activeCodes.size(), mirroredLower);
        // Shared by all loaders of this family: the first failure sets it, and every later loader
        // returns null.
        AtomicBoolean rejected = new AtomicBoolean();
        for (int code : activeCodes) {
            Identifier id = spriteId(this.output, code);
            output.add(id, new SideLoader(id, plan.recipes().get(code), images, rejected));
        }
    }

    /**
     * Appends to the output path; for example ns:stone with code 3 becomes ns:stone/side_3.
     */
    static Identifier spriteId(Identifier output, int code) {
        if (code < 0) {
            throw new IllegalArgumentException("Negative side recipe code");
        }
        return output.withSuffix("/side_" + code);
    }

    /**
     * Builds the half-side recipes for a palette in two passes. The first pass goes through every
     * raw corner tuple with values 0..paletteSize (0 is empty, 1..paletteSize a material slot) and
     * every edge, and records which center slots can reach each corner code and edge. The second
     * pass decodes each corner code into four palette digits and samples the owning digit at the
     * 16 pixels along the edge. It then deduplicates equal recipes.
     */
    static Plan plan(int paletteSize) {
        if (paletteSize < 2 || paletteSize > MAX_MATERIAL_COUNT) {
            throw new IllegalArgumentException("Ground-side plan palette must contain 2..8 materials");
        }

        // reachableCenters and bindings both hold eight edge entries per corner code, at index
        // cornerCode * 8 + edge.
        int tupleCount = DtcGroundTransitionSource.tileCount(paletteSize);
        // Bit c marks center slot c as reachable for a corner code and edge.
        int[] reachableCenters = new int[tupleCount * 8];
        // Raw tuples are ordered nw, ne, sw, se, so index 0 is north-west and index 3 is
        // south-east.
        for (int nw = 0; nw <= paletteSize; nw++) {
            for (int ne = 0; ne <= paletteSize; ne++) {
                for (int sw = 0; sw <= paletteSize; sw++) {
                    for (int se = 0; se <= paletteSize; se++) {
                        int[] raw = {nw, ne, sw, se};
                        // Each edge names the sample it grows from (center) and the neighbor it
                        // faces (outward). Pairs of edges share a center: edges 0 and 4 both start
                        // from the south-east sample, facing north-east and south-west
                        // respectively.
                        for (int edge = 0; edge < 8; edge++) {
                            int center = switch (edge) {
                                case 0, 4 -> 3;
                                case 2, 5 -> 1;
                                case 3, 7 -> 0;
                                case 1, 6 -> 2;
                                default -> throw new AssertionError();
                            };
                            int outward = switch (edge) {
                                case 0, 7 -> 1;
                                case 2, 6 -> 3;
                                case 3, 4 -> 2;
                                case 1, 5 -> 0;
                                default -> throw new AssertionError();
                            };
                            // Only a filled center next to an empty outward sample needs a side.
                            if (raw[center] == 0 || raw[outward] != 0) {
                                continue;
                            }
                            // Place the four samples around the active corner and classify it.
                            int activeCorner = switch (edge) {
                                case 0, 4 -> 0;
                                case 2, 5 -> 3;
                                case 3, 7 -> 2;
                                case 1, 6 -> 1;
                                default -> throw new AssertionError();
                            };
                            // The four samples are placed as the 2x2 block touching the active
                            // corner inside a nine-cell neighborhood, for example cells 0, 1, 3
                            // and 4 for corner 0.
                            int[] corners = switch (activeCorner) {
                                case 0 -> new int[] {0, 1, 3, 4};
                                case 1 -> new int[] {1, 2, 4, 5};
                                case 2 -> new int[] {4, 5, 7, 8};
                                case 3 -> new int[] {3, 4, 6, 7};
                                default -> throw new AssertionError();
                            };
                            // Each cell gets a four-bit field at bit cell * 4. For example, raw
                            // {2, 0, 1, 3} on edge 0 packs to 2 | 1 << 12 | 3 << 16 = 200706.
                            long neighborhood = 0;
                            for (int i = 0; i < 4; i++) {
                                neighborhood |= ((long) raw[i]) << (corners[i] * 4);
                            }

                            int cornerCode = DtcCornerGround.cornerCode(neighborhood, activeCorner,
                                    paletteSize);
                            // Every tuple that reaches this point is expected to classify, so a
                            // negative code aborts the whole plan instead of being skipped.
                            if (cornerCode < 0) {
                                throw new IllegalStateException("Eligible raw tuple was rejected");
                            }
                            // Stores the center's slot as a bit, so slot 3 sets 0b1000; this is
                            // the same bit layout centerMask produces.
                            reachableCenters[cornerCode * 8 + edge] |= 1 << raw[center];
                        }
                    }
                }
            }
        }

        // -1 marks a corner code and edge with no recipe, and Plan.code passes it through
        // unchanged.
        int[] bindings = new int[reachableCenters.length];
        Arrays.fill(bindings, -1);
        // Insertion order fixes the recipe codes: the first distinct recipe gets 0, the next 1,
        // and so on. recipeCenters stays index-aligned with those codes.
        LinkedHashMap<EdgeRecipe, Integer> unique = new LinkedHashMap<>();
        List<Integer> recipeCenters = new ArrayList<>();
        // Decodes code into four base-paletteSize digits, most significant first. With paletteSize
        // 3, code 5 gives {0, 0, 1, 2}.
        for (int code = 0; code < tupleCount; code++) {
            int value = code;
            int[] tuple = new int[4];
            for (int i = 3; i >= 0; i--) {
                tuple[i] = value % paletteSize;
                value /= paletteSize;
            }
            for (int edge = 0; edge < 8; edge++) {
                if (reachableCenters[code * 8 + edge] == 0) {
                    continue;
                }
                // Output pixel p takes the slot of whichever tuple entry selectOwner picks at the
                // edge's top-row coordinate (topX, topY).
                List<Integer> slots = new ArrayList<>(16);
                for (int pixel = 0; pixel < 16; pixel++) {
                    int x = topX(edge, pixel);
                    int y = topY(edge, pixel);
                    int owner = DtcGroundTransitionSource.selectOwner(paletteSize, tuple[0], tuple[1],
                            tuple[2], tuple[3], x, y);
                    slots.add(tuple[owner]);
                }
                EdgeRecipe recipe = new EdgeRecipe(edge, slots);
                // EdgeRecipe is a record, so equal edge and slot lists from different corner codes
                // share one recipe code and one sprite.
                Integer recipeCode = unique.get(recipe);
                if (recipeCode == null) {
                    recipeCode = unique.size();
                    unique.put(recipe, recipeCode);
                    recipeCenters.add(0);
                }
                // A shared recipe collects the center bits of every binding that uses it, so
                // activeCodes keeps it if any of those centers is allowed.
                recipeCenters.set(recipeCode, recipeCenters.get(recipeCode)
                        | reachableCenters[code * 8 + edge]);
                bindings[code * 8 + edge] = recipeCode;
            }
        }
        return new Plan(paletteSize, bindings, List.copyOf(unique.keySet()),
                recipeCenters.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Returns a mask with bit s set for each allowed center slot s. An empty list allows slots
     * 1..paletteSize: paletteSize 3 gives ((1 << 4) - 1) & ~1 = 0b1110. Otherwise each listed slot
     * must lie in 1..paletteSize and appear once, so slots [1, 3] give 0b1010. Bit 0 is never set.
     */
    static int centerMask(int paletteSize, List<Integer> centerSlots) {
        if (paletteSize < 2 || paletteSize > 9) {
            throw new IllegalArgumentException("Invalid palette size");
        }
        if (centerSlots.isEmpty()) {
            return ((1 << (paletteSize + 1)) - 1) & ~1;
        }
        int mask = 0;
        for (int slot : centerSlots) {
            if (slot < 1 || slot > paletteSize || (mask & (1 << slot)) != 0) {
                throw new IllegalArgumentException("Center slot outside palette or duplicated");
            }
            mask |= 1 << slot;
        }
        return mask;
    }

    /**
     * Sixteen 0-based material indices, one per output column, plus the edge that selects the
     * sampling direction and the rock orientation.
     */
    record EdgeRecipe(int edge, List<Integer> slots) {
        EdgeRecipe {
            slots = List.copyOf(slots);
            if (edge < 0 || edge >= 8
                    || slots.size() != 16
                    || slots.stream().anyMatch(slot -> slot < 0 || slot >= MAX_MATERIAL_COUNT)) {
                throw new IllegalArgumentException("Invalid stone half-side recipe");
            }
        }
    }

    /**
     * Result of plan: bindings maps cornerCode * 8 + edge to a recipe index or -1, and
     * recipeCenters[i] is the union of the center-slot bits that reach recipe i.
     */
    static final class Plan {
        private final int paletteSize;
        private final int[] bindings;
        private final List<EdgeRecipe> recipes;
        private final int[] recipeCenters;

        /**
         * The arrays are cloned, so later writes to the passed arrays do not reach the plan.
         */
        private Plan(int paletteSize, int[] bindings, List<EdgeRecipe> recipes, int[] recipeCenters) {
            this.paletteSize = paletteSize;
            this.bindings = bindings.clone();
            this.recipes = List.copyOf(recipes);
            this.recipeCenters = recipeCenters.clone();
        }

        int paletteSize() {
            return paletteSize;
        }

        List<EdgeRecipe> recipes() {
            return recipes;
        }

        /**
         * A recipe is active when any center bit that reaches it is allowed. Each recipe has at
         * least one such bit, so an empty centerSlots list keeps every recipe.
         */
        List<Integer> activeCodes(List<Integer> centerSlots) {
            int mask = centerMask(paletteSize, centerSlots);
            List<Integer> active = new ArrayList<>();
            for (int code = 0; code < recipeCenters.length; code++) {
                if ((recipeCenters[code] & mask) != 0) {
                    active.add(code);
                }
            }
            return List.copyOf(active);
        }

        /**
         * Out-of-range arguments and unbound pairs both return -1.
         */
        int code(int cornerCode, int edge) {
            if (cornerCode < 0 || cornerCode >= bindings.length / 8
                    || edge < 0 || edge >= 8) {
                return -1;
            }
            return bindings[cornerCode * 8 + edge];
        }
    }

    static NativeImage generate(List<NativeImage> materials, NativeImage rock, EdgeRecipe recipe) {
        return generate(materials, rock, recipe, false);
    }

    /**
     * Checks the palette size, the recipe slots against the supplied list, and every image's
     * format, size and opacity before painting. FamilyImages instead calls generateValidated
     * directly after its own validate pass.
     */
    static NativeImage generate(List<NativeImage> materials, NativeImage rock, EdgeRecipe recipe,
            boolean mirroredLower) {
        List<NativeImage> copy = List.copyOf(materials);
        if (copy.size() < 2 || copy.size() > MAX_MATERIAL_COUNT
                || recipe.slots().stream().anyMatch(slot -> slot >= copy.size())) {
            throw new IllegalArgumentException("Recipe material outside supplied palette");
        }
        copy.forEach(DtcStoneSideSource::validateImage);
        validateImage(rock);
        return generateValidated(copy, rock, recipe, mirroredLower);
    }

    /**
     * Paints column x from recipe slot x. The top depth rows come from the material texture,
     * starting at the authored edge pixel and stepping one texel per row in the edge's direction.
     * The remaining rows copy one column of the rock texture. If anything throws, the result is
     * closed, so no native image leaks.
     */
    private static NativeImage generateValidated(List<NativeImage> materials, NativeImage rock,
            EdgeRecipe recipe, boolean mirroredLower) {
        NativeImage result = new NativeImage(NativeImage.Format.RGBA, WIDTH, HEIGHT, false);
        boolean succeeded = false;
        try {
            for (int x = 0; x < WIDTH; x++) {
                int material = recipe.slots().get(x);
                // Odd edges map columns to world pixels 16..31 and even edges to 0..15. The world
                // pixel seeds both the cap depth and the rock column.
                int worldPixel = x + (recipe.edge() % 2 == 0
                        ? 0
                        : 16);
                // Edges 2 to 5 keep the rock column; the others reverse it.
                int rockX = recipe.edge() >= 2 && recipe.edge() < 6
                        ? worldPixel
                        : 31 - worldPixel;
                // For example, edge 0 with x = 3 gives worldPixel 3 and rockX 31 - 3 = 28, while
                // edge 3 with x = 3 gives worldPixel 19 and keeps rockX 19. Mirroring turns 28
                // back into 3.
                if (mirroredLower) {
                    // Mirrored families reverse the rock column once more.
                    rockX = 31 - rockX;
                }
                int depth = capDepth(worldPixel, material);
                // + binds tighter than &, so this is (topX + 16) & 31: a half-texture shift with
                // wrap-around. Edge 0 with x = 3 has top (19, 16) and starts sampling at (3, 0).
                int authoredX = topX(recipe.edge(), x) + 16
                        & 31;
                int authoredY = topY(recipe.edge(), x) + 16
                        & 31;
                for (int y = 0; y < HEIGHT; y++) {
                    int pixel;
                    // depth is at most 15, so every column ends in at least 17 rock rows.
                    if (y < depth) {
                        // Inside the cap band, sampling walks away from the edge by y.
                        int sampleX = authoredX;
                        int sampleY = authoredY;
                        if (recipe.edge() < 2) {
                            sampleY += y;
                        } else if (recipe.edge() < 4) {
                            sampleY -= y;
                        } else if (recipe.edge() < 6) {
                            sampleX += y;
                        } else {
                            sampleX -= y;
                        }
                        // & 31 wraps the walk inside the 32x32 material texture.
                        pixel = materials.get(material).getPixel(sampleX & 31, sampleY & 31);
                    } else {
                        pixel = rock.getPixel(rockX, y);
                    }
                    result.setPixel(x, y, pixel);
                }
            }
            succeeded = true;
            return result;
        } finally {
            if (!succeeded) {
                result.close();
            }
        }
    }

    /// Deterministic cap depth: hashed values per four-pixel cell, interpolated
    /// across the cell, plus an independently hashed per-pixel grain.
    static int capDepth(int worldPixel, int material) {
        // worldPixel 0..31 spans cells 0..7, and the last blend reads cell 8. The >>> 8 leaves a
        // non-negative value, so % 8 stays in 0..7, coherent stays in 0..7, grain in 0..2, and
        // depth in 6..15. Example: worldPixel 6 is cell 1 with fraction 2; first 4 and second 7
        // give (8 + 14) / 4 = 5.
        int cell = worldPixel >> 2;
        int fraction = worldPixel & 3;
        int first = (maskHash(cell, material) >>> 8) % 8;
        int second = (maskHash(cell + 1, material) >>> 8) % 8;
        int coherent = (first * (4 - fraction) + second * fraction) / 4;
        int grain = (maskHash(worldPixel + 113, material) >>> 8) % 3;
        // The cap is always at least six pixels deep.
        return 6 + coherent + grain;
    }

    /**
     * Mixes coordinate and material with multiply and xor-shift steps into a 32-bit value. The
     * same pair always yields the same value, so cap shapes repeat exactly for the same inputs.
     */
    private static int maskHash(int coordinate, int material) {
        int hash = coordinate * 0x9E3779B9 ^ material * 0x85EBCA6B ^ 0x297A2D39;
        hash ^= hash >>> 16;
        hash *= 0x7FEB352D;
        hash ^= hash >>> 15;
        hash *= 0x846CA68B;
        return hash ^ (hash >>> 16);
    }

    /**
     * For edges 0 to 3 the top row runs along x on row 16 or 15, and for edges 4 to 7 it runs
     * along y on column 16 or 15 (see topY). The edge number picks which half is used, pixel or 16
     * + pixel.
     */
    private static int topX(int edge, int pixel) {
        return switch (edge) {
            case 0, 2 -> 16 + pixel;
            case 1, 3 -> pixel;
            case 4, 5 -> 16;
            case 6, 7 -> 15;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    private static int topY(int edge, int pixel) {
        return switch (edge) {
            case 0, 1 -> 16;
            case 2, 3 -> 15;
            case 4, 6 -> 16 + pixel;
            case 5, 7 -> pixel;
            default -> throw new IllegalArgumentException("edge " + edge);
        };
    }

    /**
     * Requires RGBA, 32x32 and alpha 255 on every pixel, because generateValidated reads these
     * images with fixed 0..31 coordinates.
     */
    private static void validateImage(NativeImage image) {
        if (image.format() != NativeImage.Format.RGBA
                || image.getWidth() != 32
                || image.getHeight() != 32) {
            throw new IllegalArgumentException("Stone-side input must be RGBA 32x32");
        }
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                if (ARGB.alpha(image.getPixel(x, y)) != 255) {
                    throw new IllegalArgumentException("Stone-side input must be fully opaque");
                }
            }
        }
    }

    /**
     * Any animation section counts as unsupported. Metadata that cannot be read also counts; it is
     * logged, and run then skips the family.
     */
    private static boolean unsupportedMetadata(Resource resource, Identifier file) {
        try {
            return resource.metadata().getSection(AnimationMetadataSection.TYPE).isPresent();
        } catch (Exception exception) {
            LOGGER.warn("Unable to read stone-side metadata {}", file, exception);
            return true;
        }
    }

    /**
     * Holds the material textures followed by the rock texture, each as a LazyLoadedImage with one
     * reference per registered sprite. state is 0 before validation, 1 once all inputs passed, and
     * 2 once any input failed. validate is synchronized, so loaders on different threads check the
     * inputs only once, and a failure is remembered without rereading the images.
     */
    private static final class FamilyImages {

        private final LazyLoadedImage[] inputs;
        private final boolean mirroredLower;
        private int state;

        private FamilyImages(List<Identifier> files, List<Resource> resources, int references,
                boolean mirroredLower) {
            this.mirroredLower = mirroredLower;
            this.inputs = new LazyLoadedImage[files.size()];
            for (int i = 0; i < inputs.length; i++) {
                inputs[i] = new LazyLoadedImage(files.get(i), resources.get(i), references);
            }
        }

        private synchronized void validate() throws IOException {
            if (state == 1) {
                return;
            }
            if (state == 2) {
                throw new IOException("Stone-side family already rejected");
            }
            try {
                for (LazyLoadedImage input : inputs) {
                    validateImage(input.get());
                }
                state = 1;
            } catch (IOException | RuntimeException exception) {
                state = 2;
                throw exception;
            }
        }

        /**
         * Reads the images without checking state, so validate must have succeeded first. Recipe
         * slot indices address the material prefix, and the last input is the rock.
         */
        private NativeImage generate(EdgeRecipe recipe) throws IOException {
            List<NativeImage> materials = new ArrayList<>(inputs.length - 1);
            for (int i = 0; i < inputs.length - 1; i++) {
                materials.add(inputs[i].get());
            }
            return DtcStoneSideSource.generateValidated(materials, inputs[inputs.length - 1].get(),
                    recipe, mirroredLower);
        }

        /**
         * Gives back one reference on every input; each SideLoader calls this exactly once.
         */
        private void release() {
            for (LazyLoadedImage input : inputs) {
                input.release();
            }
        }
    }

    /**
     * Produces one sprite of the family. consumed makes get and discard one-shot and mutually
     * exclusive, so each loader releases its share of the shared images once; a second get returns
     * null.
     */
    private static final class SideLoader implements DiscardableLoader {

        private final Identifier id;
        private final EdgeRecipe recipe;
        private final FamilyImages images;
        private final AtomicBoolean rejected;
        private final AtomicBoolean consumed = new AtomicBoolean();

        private SideLoader(Identifier id, EdgeRecipe recipe, FamilyImages images,
                AtomicBoolean rejected) {
            this.id = id;
            this.recipe = recipe;
            this.images = images;
            this.rejected = rejected;
        }

        @Override
        public @Nullable SpriteContents get(SpriteResourceLoader ignored) {
            if (!consumed.compareAndSet(false, true)) {
                return null;
            }
            try {
                // Another sprite of the family has already failed, so this one is dropped as well.
                if (rejected.get()) {
                    return null;
                }
                images.validate();
                NativeImage generated = images.generate(recipe);
                // Rechecks after painting, since another loader may have rejected the family in
                // the meantime; the image is then closed instead of being handed out.
                if (rejected.get()) {
                    generated.close();
                    return null;
                }
                try {
                    return new SpriteContents(id, new FrameSize(WIDTH, HEIGHT), generated);
                } catch (RuntimeException exception) {
                    generated.close();
                    throw exception;
                }
            } catch (IOException | RuntimeException exception) {
                // compareAndSet limits logging to the first failure of the family; every failing
                // loader still returns null.
                if (rejected.compareAndSet(false, true)) {
                    LOGGER.warn("Rejecting DTC stone-side family containing {}", id, exception);
                }
                return null;
            } finally {
                // Runs on every path past the consumed check, including the early null returns.
                images.release();
            }
        }

        @Override
        public void discard() {
            // Releases only if get never ran, which keeps each loader at exactly one release.
            if (consumed.compareAndSet(false, true)) {
                images.release();
            }
        }
    }
}
