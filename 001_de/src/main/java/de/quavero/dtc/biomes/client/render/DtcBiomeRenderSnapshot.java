/*
 * Copies the biome palettes of the 3×3×3 sections around a rendered section, along with the
 * river-ground data of each chunk column, so that later biome lookups read only these copies and
 * never the live level. capture reads the chunks once. SnapshotNoiseSource serves the copied
 * palettes to a BiomeManager that keeps the level's zoom behaviour, and every lookup goes through
 * that manager. Visual biome codes for blocks of the centre section are cached in one byte array
 * shared by all callers. The first code written to an entry stays there. A lookup whose zoom
 * corners fall outside the copied sections reports the biome as unavailable instead of failing.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.Bruecke2;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jspecify.annotations.Nullable;

/// A 3×3×3-section biome view captured on the client thread.
///
/// Biomes of the centre section are memoised per block as visual biome codes
/// (ordinal + 1, with 0 meaning "not yet resolved" and [#UNAVAILABLE_CODE]
/// meaning the biome could not be resolved from the snapshot).
public final class DtcBiomeRenderSnapshot {
  /**
   * Sections per axis; the region holds 27 sections, and only the 4096 blocks of the centre
   * section are memoised.
   */
  private static final int REGION_SIZE = 3;
  private static final int REGION_SECTION_COUNT = REGION_SIZE * REGION_SIZE * REGION_SIZE;
  private static final int CENTER_BLOCK_COUNT = 16 * 16 * 16;
  /**
   * Gives acquire reads and compare-and-exchange writes on single memo bytes, so a reader sees
   * either 0 or a complete code.
   */
  private static final VarHandle MEMO_ENTRY = MethodHandles.arrayElementVarHandle(byte[].class);
  /**
   * Cached once, since values() builds a new array on every call.
   */
  private static final DtcVisualBiome[] VISUAL_BIOMES = DtcVisualBiome.values();
  /**
   * Resolved codes run from 1 to 254 as ordinal + 1, so DtcVisualBiome must stay below 255
   * constants for a code never to equal this value or wrap to 0.
   */
  private static final int UNAVAILABLE_CODE = 255;

  private final SnapshotNoiseSource noiseSource;
  private final BiomeManager publicBiomeManager;
  private final int centerSectionX;
  private final int centerSectionY;
  private final int centerSectionZ;
  /**
   * One entry per centre block, indexed by centerBlockIndex, all starting at 0 (unresolved).
   */
  private final byte[] centerVisualBiomeMemo =
      new byte[CENTER_BLOCK_COUNT];
  private final DtcRiverGroundSnapshot riverGround;

  /**
   * Builds a snapshot whose river-ground data is DtcRiverGroundSnapshot.EMPTY.
   */
  private DtcBiomeRenderSnapshot(
      final SnapshotNoiseSource noiseSource,
      final BiomeManager publicBiomeManager,
      final int centerSectionX,
      final int centerSectionY,
      final int centerSectionZ
  ) {
    this(
        noiseSource,
        publicBiomeManager,
        centerSectionX,
        centerSectionY,
        centerSectionZ,
        DtcRiverGroundSnapshot.EMPTY);
  }

  private DtcBiomeRenderSnapshot(
      final SnapshotNoiseSource noiseSource,
      final BiomeManager publicBiomeManager,
      final int centerSectionX,
      final int centerSectionY,
      final int centerSectionZ,
      final DtcRiverGroundSnapshot riverGround
  ) {
    this.noiseSource = noiseSource;
    this.publicBiomeManager = publicBiomeManager;
    this.centerSectionX = centerSectionX;
    this.centerSectionY = centerSectionY;
    this.centerSectionZ = centerSectionZ;
    this.riverGround = riverGround;
  }

  /// Capture a snapshot around the given packed section position. Chunks that
  /// are not present in `ClientLevel` are not loaded; their quart positions
  /// simply stay unavailable.
  public static DtcBiomeRenderSnapshot capture(
      final ClientLevel level,
      final long renderedSectionPos
  ) {
    Objects.requireNonNull(level, "level");
    final int centerSectionX = SectionPos.x(renderedSectionPos);
    final int centerSectionY = SectionPos.y(renderedSectionPos);
    final int centerSectionZ = SectionPos.z(renderedSectionPos);
    // The region starts one section below the centre on each axis, so the centre sits at local (1,
    // 1, 1).
    final int minSectionX = centerSectionX - 1;
    final int minSectionY = centerSectionY - 1;
    final int minSectionZ = centerSectionZ - 1;

    final PalettedContainerRO<Holder<Biome>>[] sections =
        new PalettedContainerRO[REGION_SECTION_COUNT];
    // One entry per chunk column of the 3×3 footprint, indexed x + z * 3; a column whose chunk is
    // absent keeps null.
    final DtcRiverGroundData[] riverGroundColumns = new DtcRiverGroundData[9];
    for (int sectionZ = minSectionZ; sectionZ < minSectionZ + REGION_SIZE; sectionZ++) {
      for (int sectionX = minSectionX; sectionX < minSectionX + REGION_SIZE; sectionX++) {
        // With the load flag false, an absent chunk returns null instead of being loaded, which
        // leaves its sections null and every quart in them unavailable.
        final ChunkAccess chunk = level.getChunk(
            sectionX,
            sectionZ,
            ChunkStatus.BIOMES,
            false);
        if (chunk == null) {
          continue;
        }
        riverGroundColumns[
            (sectionX - minSectionX) + ((sectionZ - minSectionZ) * REGION_SIZE)] =
                Bruecke2.anhang_getExistingDataOrNull(
                    chunk,
                    DtcRiverGroundAttachments.GROUND);
        final LevelChunkSection[] chunkSections = chunk.getSections();
        for (int sectionY = minSectionY; sectionY < minSectionY + REGION_SIZE; sectionY++) {
          // Section rows above or below the world give an index outside the section array and stay
          // null.
          final int chunkSectionIndex = chunk.getSectionIndexFromSectionY(sectionY);
          if (chunkSectionIndex < 0 || chunkSectionIndex >= chunkSections.length) {
            continue;
          }
          // copy() detaches the palette from the chunk, so later biome changes in the level don't
          // reach the snapshot.
          sections[index(minSectionX, minSectionY, minSectionZ, sectionX, sectionY, sectionZ)] =
              chunkSections[chunkSectionIndex].getBiomes().copy();
        }
      }
    }

    // Quart Y range of the world: with minY -64 and height 384 the quarts run from -16 to -16 + 96
    // - 1 = 79.
    final SnapshotNoiseSource noiseSource = new SnapshotNoiseSource(
        minSectionX,
        minSectionY,
        minSectionZ,
        QuartPos.fromBlock(level.getMinY()),
        QuartPos.fromBlock(level.getMinY()) + QuartPos.fromBlock(level.getHeight()) - 1,
        sections);
    // The manager keeps the level's biome zoom seed but reads from the copied palettes.
    final BiomeManager publicBiomeManager =
        level.getBiomeManager().withDifferentSource(noiseSource);
    return new DtcBiomeRenderSnapshot(
        noiseSource,
        publicBiomeManager,
        centerSectionX,
        centerSectionY,
        centerSectionZ,
        new DtcRiverGroundSnapshot(minSectionX, minSectionZ, riverGroundColumns));
  }

  public boolean hasGroundDataAt(final BlockPos position) {
    return riverGround.hasDataAt(position);
  }

  /**
   * Returns the surface biome unless it has no custom textures, the column holds river-ground data
   * and the position is resolvable; only then are the public biome and the block passed to
   * riverGround.resolve. Unlike visualBiomeAt, this result is not memoised.
   */
  public DtcVisualBiome groundVisualBiomeAt(
      final BlockPos position,
      final BlockState block
  ) {
    final DtcVisualBiome surfaceBiome = visualBiomeAt(position);
    if (surfaceBiome.hasCustomTextures()
        || !riverGround.hasDataAt(position)
        || availabilityAt(position) == DtcRenderBiomeView.Availability.UNAVAILABLE) {
      return surfaceBiome;
    }
    try {
      final var publicBiome = publicBiomeManager.getBiome(position);
      return riverGround.resolve(publicBiome, position, block);
    } catch (final RuntimeException dependencyMustBeMemoised) {
      return surfaceBiome;
    }
  }

  /**
   * Ground with custom textures reports KNOWN_DTC even over a native surface; otherwise the
   * surface availability is returned.
   */
  public DtcRenderBiomeView.Availability groundAvailabilityAt(
      final BlockPos position,
      final BlockState block
  ) {
    final DtcVisualBiome visualBiome =
        groundVisualBiomeAt(position, block);
    return visualBiome.hasCustomTextures()
        ? DtcRenderBiomeView.Availability.KNOWN_DTC
        : availabilityAt(position);
  }

  /**
   * Unavailable positions render as BASE; callers that must tell the two apart use availabilityAt.
   */
  public DtcVisualBiome visualBiomeAt(final BlockPos position) {
    final int code =
        visualBiomeCodeAt(position);
    return code == UNAVAILABLE_CODE
        ? DtcVisualBiome.BASE
        : VISUAL_BIOMES[code - 1];
  }

  public DtcRenderBiomeView.Availability availabilityAt(final BlockPos position) {
    final int code =
        visualBiomeCodeAt(position);
    if (code == UNAVAILABLE_CODE) {
      return DtcRenderBiomeView.Availability.UNAVAILABLE;
    }
    // Example: a BASE with ordinal 0 has code 1 and gives KNOWN_NATIVE; any other resolved code
    // gives KNOWN_DTC.
    return code == DtcVisualBiome.BASE.ordinal() + 1
        ? DtcRenderBiomeView.Availability.KNOWN_NATIVE
        : DtcRenderBiomeView.Availability.KNOWN_DTC;
  }

  /**
   * Centre-section blocks are resolved once and cached; positions outside it (index -1) are
   * resolved again on every call.
   */
  private int visualBiomeCodeAt(final BlockPos position) {
    final int index = centerBlockIndex(
        centerSectionX,
        centerSectionY,
        centerSectionZ,
        position);
    if (index >= 0) {
      final int memoised = Byte.toUnsignedInt((byte) MEMO_ENTRY.getAcquire(centerVisualBiomeMemo, index));
      if (memoised != 0) {
        return memoised;
      }
      final int resolved = resolveVisualBiomeCode(position);
      // Publish the resolved code once; a concurrent writer's value wins.
      final byte observed = (byte) MEMO_ENTRY.compareAndExchange(centerVisualBiomeMemo, index, (byte) 0, (byte) resolved);
      // compareAndExchange returns the previous byte: 0 means this thread stored its code,
      // otherwise the earlier stored code is returned so every caller sees the same value.
      return observed == 0 ? resolved : Byte.toUnsignedInt(observed);
    }
    return resolveVisualBiomeCode(position);
  }

  private int resolveVisualBiomeCode(final BlockPos position) {
    // Checked first, so missing sections give UNAVAILABLE_CODE without entering the zoom lookup.
    if (!noiseSource.containsAllZoomCorners(position)) {
      return UNAVAILABLE_CODE;
    }
    try {
      final var biome = publicBiomeManager.getBiome(position);
      return DtcVisualBiome.fromPublicHolder(biome).ordinal() + 1;
    } catch (final RuntimeException missingChunkOrSection) {
      return UNAVAILABLE_CODE;
    }
  }

  /**
   * Returns x + y * 16 + z * 256 inside the centre section, or -1 outside it. OR-ing the locals
   * gives a negative value exactly when one of them is negative. Example: centre section x 2
   * starts at block 32, so block x 40 has local x 8.
   */
  static int centerBlockIndex(
      final int centerSectionX,
      final int centerSectionY,
      final int centerSectionZ,
      final BlockPos position
  ) {
    final int localX = position.getX() - SectionPos.sectionToBlockCoord(centerSectionX);
    final int localY = position.getY() - SectionPos.sectionToBlockCoord(centerSectionY);
    final int localZ = position.getZ() - SectionPos.sectionToBlockCoord(centerSectionZ);
    return (localX | localY | localZ) >= 0
        && localX < 16
        && localY < 16
        && localZ < 16
            ? localX + (localY * 16) + (localZ * 16 * 16)
            : -1;
  }

  /**
   * Lowest corner of the 2×2×2 quart cube that the zoom reads for a block; the arithmetic shift
   * floors towards minus infinity. Example: x 5 gives (5 - 2) >> 2 = 0, so corners 0 and 1; x 1
   * gives -1, so corners -1 and 0.
   */
  static ZoomQuartBounds requiredZoomQuarts(final BlockPos position) {
    final int minX = (position.getX() - 2) >> 2;
    final int minY = (position.getY() - 2) >> 2;
    final int minZ = (position.getZ() - 2) >> 2;
    return new ZoomQuartBounds(minX, minY, minZ, minX + 1, minY + 1, minZ + 1);
  }

  /**
   * Flat slot of a section in the 27-entry array, x + y * 3 + z * 9, from 0 at the minimum corner
   * up to 26.
   */
  private static int index(
      final int minSectionX,
      final int minSectionY,
      final int minSectionZ,
      final int sectionX,
      final int sectionY,
      final int sectionZ
  ) {
    return (sectionX - minSectionX)
        + ((sectionY - minSectionY) * REGION_SIZE)
        + ((sectionZ - minSectionZ) * REGION_SIZE * REGION_SIZE);
  }

  /**
   * Serves quart biomes from the copied palettes, using the same slot layout as the capture loop.
   */
  private static final class SnapshotNoiseSource implements BiomeResolver {
    private final int minSectionX;
    private final int minSectionY;
    private final int minSectionZ;
    private final int minQuartY;
    private final int maxQuartY;
    private final PalettedContainerRO<Holder<Biome>>[] sections;

    private SnapshotNoiseSource(
        final int minSectionX,
        final int minSectionY,
        final int minSectionZ,
        final int minQuartY,
        final int maxQuartY,
        final PalettedContainerRO<Holder<Biome>>[] sections
    ) {
      this.minSectionX = minSectionX;
      this.minSectionY = minSectionY;
      this.minSectionZ = minSectionZ;
      this.minQuartY = minQuartY;
      this.maxQuartY = maxQuartY;
      // The array clone is shallow: the palettes are shared and only the slot array is private.
      this.sections = sections.clone();
    }

    /**
     * All eight corner quarts need a copied section; a single null slot makes the position
     * unavailable.
     */
    private boolean containsAllZoomCorners(final BlockPos position) {
      final ZoomQuartBounds corners = requiredZoomQuarts(position);
      for (int offsetX = 0; offsetX <= 1; offsetX++) {
        for (int offsetY = 0; offsetY <= 1; offsetY++) {
          for (int offsetZ = 0; offsetZ <= 1; offsetZ++) {
            if (sectionForQuart(corners.minX() + offsetX, corners.minY() + offsetY, corners.minZ() + offsetZ) == null) {
              return false;
            }
          }
        }
      }
      return true;
    }

    @Override
    public Holder<Biome> getNoiseBiome(final int quartX, final int quartY, final int quartZ) {
      // Y is clamped to the world's quart range, so zoom corners just above the top or below the
      // bottom read the edge quart instead of a missing row.
      final int clampedQuartY = Mth.clamp(quartY, minQuartY, maxQuartY);
      final PalettedContainerRO<Holder<Biome>> section =
          sectionForQuart(quartX, clampedQuartY, quartZ);
      if (section == null) {
        throw new IllegalStateException("Biome quart is outside the render snapshot");
      }
      return section.get(
          QuartPos.quartLocal(quartX),
          QuartPos.quartLocal(clampedQuartY),
          QuartPos.quartLocal(quartZ));
    }

    /**
     * Returns null for sections outside the 3×3×3 region and for slots that capture left null.
     * toSection floors when dividing by 4, so quart -1 lies in section -1.
     */
    private @Nullable PalettedContainerRO<Holder<Biome>> sectionForQuart(
        final int quartX,
        final int quartY,
        final int quartZ
    ) {
      final int clampedQuartY = Mth.clamp(quartY, minQuartY, maxQuartY);
      final int sectionX = QuartPos.toSection(quartX);
      final int sectionY = QuartPos.toSection(clampedQuartY);
      final int sectionZ = QuartPos.toSection(quartZ);
      final int localX = sectionX - minSectionX;
      final int localY = sectionY - minSectionY;
      final int localZ = sectionZ - minSectionZ;
      return localX < 0 || localX >= REGION_SIZE
          || localY < 0 || localY >= REGION_SIZE
          || localZ < 0 || localZ >= REGION_SIZE
              ? null
              : sections[index(minSectionX, minSectionY, minSectionZ, sectionX, sectionY, sectionZ)];
    }
  }

  /**
   * Inclusive quart corners; each max is its min + 1.
   */
  record ZoomQuartBounds(
      int minX,
      int minY,
      int minZ,
      int maxX,
      int maxY,
      int maxZ
  ) {}
}
