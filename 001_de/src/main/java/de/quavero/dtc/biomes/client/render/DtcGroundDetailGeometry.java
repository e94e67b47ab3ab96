/*
 * Builds fixed, hand-tuned ground clutter as block model parts: four faceted rocks and four
 * tapered branches for one block, plus an optional set of four pine cones. Each bake method
 * computes vertex positions from the spec tables at the bottom and turns every face into a baked
 * quad through quad(). It then wraps each object's quads in a DetailPart that reports them all as
 * unculled. Rocks and branches are placed relative to a surface height inside the block, while
 * cones always sit just above the block top. Three-vertex faces are written as quads whose last
 * vertex repeats.
 */
package de.quavero.dtc.biomes.client.render;

import de.calsator.neofab.neoforge.client.model.quad.MutableQuad;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;

import org.jspecify.annotations.Nullable;

/** Procedurally shaped rock and branch details lying on a ground surface. */
final class DtcGroundDetailGeometry {
	/**
	 * Lift of 1/1024 block, a sixty-fourth of a pixel, added to every base so details sit just
	 * above the surface plane rather than in it.
	 */
	private static final float EPSILON = 1f / 1024f;
	private static final float TWO_PI = (float) (Math.PI * 2d);
	/**
	 * Shared empty result for every face direction in DetailPart.getQuads.
	 */
	private static final List<BakedQuad> NO_QUADS = List.of();

	private DtcGroundDetailGeometry() {
	}

	static List<BlockStateModelPart> bake(
		TextureAtlasSprite rock,
		TextureAtlasSprite stale,
		TextureAtlasSprite cork
	) {
		// Defaults the surface to the block top, so details rest on a full-height block.
		return bake(rock, stale, cork, 1f);
	}

	static List<BlockStateModelPart> bake(
		TextureAtlasSprite rock,
		TextureAtlasSprite stale,
		TextureAtlasSprite cork,
		float surfaceY
	) {
		Objects.requireNonNull(rock, "rock");
		Objects.requireNonNull(stale, "bark");
		Objects.requireNonNull(cork, "rings");
		// Rejects NaN, infinities and heights outside 0..1; both 0 and 1 are accepted.
		if (!Float.isFinite(surfaceY) || surfaceY < 0f || surfaceY > 1f) {
			throw new IllegalArgumentException("surface height must be finite and within the block");
		}
		// Rocks fill indices 0 to 3 and branches 4 to 7; bakePine relies on this order when it
		// picks indices.
		var parts = new ArrayList<BlockStateModelPart>(8);
		for (var spec : ROCK_SPECS) {
			parts.add(bakeRock(rock, spec, surfaceY));
		}
		for (var spec : BRANCH_SPECS) {
			parts.add(bakeBranch(stale, cork, spec, surfaceY));
		}
		return List.copyOf(parts);
	}

	static List<BlockStateModelPart> bakePine(
		TextureAtlasSprite rock,
		TextureAtlasSprite stale,
		TextureAtlasSprite cork,
		@Nullable TextureAtlasSprite pineCones
	) {
		// Always ends with twelve parts: the eight from bake plus four more. The three-argument
		// bake is used, so rocks and branches sit at height 1.
		var parts = new ArrayList<BlockStateModelPart>(12);
		parts.addAll(bake(rock, stale, cork));
		if (pineCones == null) {
			// Without a cone texture, the first and third rocks (0, 2) and the first and third
			// branches (4, 6) are added again as the same instances, which keeps the count at
			// twelve.
			for (int index : new int[] { 0, 2, 4, 6 }) {
				parts.add(parts.get(index));
			}
		} else {
			// Each cone reuses the heading of one of the four branches: 0.22, 1.17, 2.30 and -0.82
			// radians.
			parts.add(bakePineCone(pineCones, 0.37f, 0.41f, 0.26f, 0.0725f, 0.115f, 0.22f));
			parts.add(bakePineCone(pineCones, 0.62f, 0.40f, 0.28f, 0.0800f, 0.125f, 1.17f));
			parts.add(bakePineCone(pineCones, 0.42f, 0.65f, 0.24f, 0.0650f, 0.100f, 2.30f));
			parts.add(bakePineCone(pineCones, 0.64f, 0.62f, 0.27f, 0.0750f, 0.120f, -0.82f));
		}
		return List.copyOf(parts);
	}

	/**
	 * One rotated pine cone built from a tip, two rings of four points and a back point.
	 */
	private static BlockStateModelPart bakePineCone(
		TextureAtlasSprite sprite,
		float centerX,
		float centerZ,
		float length,
		float halfBase,
		float halfHeight,
		float brick
	) {
		// brick is the cone's heading in radians around the vertical axis; cosine and sine give
		// its horizontal direction.
		float cosine = (float) Math.cos(brick);
		float sine = (float) Math.sin(brick);
		// Despite its name, z is the vertical coordinate and is passed as the Point's y; for the
		// first cone it is 1 + 1/1024 + 0.0575, about 1.0585.
		float z = 1f + EPSILON + halfHeight * 0.5f;
		// Tip and back lie half a length before and after the center along the heading; for the
		// first cone, cos 0.22 ≈ 0.976 puts the tip at x ≈ 0.37 - 0.976 × 0.13 ≈ 0.243.
		var tip = new Point(
			centerX - cosine * length * 0.50f,
			z,
			centerZ - sine * length * 0.50f
		);
		var back = new Point(
			centerX + cosine * length * 0.50f,
			z,
			centerZ + sine * length * 0.50f
		);
		var middle = new Point[2][4];
		for (int ring = 0; ring < 2; ring++) {
			// The near ring sits 30% of the length toward the tip and the back ring 28% toward the
			// back; inside this loop y holds the horizontal Z coordinate.
			float offset = length * (ring == 0 ? -0.30f : 0.28f);
			float x = centerX + cosine * offset;
			float y = centerZ + sine * offset;
			float width = halfBase * (ring == 0 ? 1.00f : 0.62f);
			// The near ring's half-height equals the center's lift above 1 + EPSILON, so its
			// bottom corner touches that plane; the back ring is narrower and flatter.
			float height = halfHeight * (ring == 0 ? 0.50f : 0.36f);
			// Corners run top, one side, bottom, other side, where the sideways offset (sine,
			// -cosine) is perpendicular to the heading.
			middle[ring][0] = new Point(x, z + height, y);
			middle[ring][1] = new Point(x + sine * width, z, y - cosine * width);
			middle[ring][2] = new Point(x, z - height, y);
			middle[ring][3] = new Point(x - sine * width, z, y + cosine * width);
		}
		var nearRing = middle[0];
		var backRing = middle[1];
		var quads = new ArrayList<BakedQuad>(12);
		// Pass 0 fans from the tip to the near ring, pass 1 bands the two rings and pass 2 fans to
		// the back point, four faces each, twelve quads in all.
		for (int ring = 0; ring < 3; ring++) {
			for (int vertex = 0; vertex < 4; vertex++) {
				// & 3 wraps corner 3 back to corner 0.
				int next = (vertex + 1) & 3;
				// U gives each corner a quarter column of the texture; V is 0 at the tip, 0.20 and
				// 0.78 at the rings and 1 at the back.
				float left = vertex * 0.25f;
				float right = (vertex + 1) * 0.25f;
				if (ring == 0) {
					quads.add(quad(
						sprite,
						tip, nearRing[vertex], nearRing[next], nearRing[next],
						new Uv((left + right) * 0.5f, 0f), new Uv(left, 0.20f),
						new Uv(right, 0.20f), new Uv(right, 0.20f)
					));
				} else if (ring == 1) {
					quads.add(quad(
						sprite,
						nearRing[vertex], backRing[vertex], backRing[next], nearRing[next],
						new Uv(left, 0.20f), new Uv(left, 0.78f),
						new Uv(right, 0.78f), new Uv(right, 0.20f)
					));
				} else {
					quads.add(quad(
						sprite,
						backRing[vertex], back, backRing[next], backRing[next],
						new Uv(left, 0.78f), new Uv((left + right) * 0.5f, 1f),
						new Uv(right, 0.78f), new Uv(right, 0.78f)
					));
				}
			}
		}
		return new DetailPart(quads, sprite);
	}

	/**
	 * Builds a six-sided rock from a base ring on the surface, a smaller raised ring and one peak,
	 * with 6 side faces and 6 triangular top faces and no bottom.
	 */
	private static BlockStateModelPart bakeRock(
		TextureAtlasSprite sprite,
		RockSpec spec,
		float surfaceY
	) {
		var lower = new Point[6];
		var upper = new Point[6];
		// Fixed per-corner factors make the hexagon irregular; radiusFactors scale both axes, and
		// heightFactors put each upper corner at 68% to 78% of the rock height.
		float[] radiusFactors = { 1.00f, 0.83f, 0.94f, 0.78f, 0.97f, 0.88f };
		float[] heightFactors = { 0.70f, 0.76f, 0.68f, 0.74f, 0.71f, 0.78f };
		for (int side = 0; side < lower.length; side++) {
			// Corners step by 60 degrees from the spec rotation; for the first rock, corner 0 at
			// 0.10 radians lands at x ≈ 0.37 + 0.1875 × 0.995 ≈ 0.557.
			float angle = spec.rotation() + TWO_PI * side / lower.length;
			float cosine = (float) Math.cos(angle);
			float sine = (float) Math.sin(angle);
			float radius = radiusFactors[side];
			lower[side] = new Point(
				spec.centerX() + spec.radiusX() * radius * cosine,
				surfaceY + EPSILON,
				spec.centerZ() + spec.radiusZ() * radius * sine
			);
			// The upper ring shrinks to 58% of the base radius and shifts by the peak offset, so
			// the top leans off center.
			upper[side] = new Point(
				spec.centerX() + spec.peakOffsetX() + spec.radiusX() * radius * 0.58f * cosine,
				surfaceY + EPSILON + spec.height() * heightFactors[side],
				spec.centerZ() + spec.peakOffsetZ() + spec.radiusZ() * radius * 0.58f * sine
			);
		}
		var peak = new Point(
			spec.centerX() + spec.peakOffsetX(),
			surfaceY + EPSILON + spec.height(),
			spec.centerZ() + spec.peakOffsetZ()
		);
		var quads = new ArrayList<BakedQuad>(12);
		for (int side = 0; side < lower.length; side++) {
			// % wraps the last side back to corner 0.
			int next = (side + 1) % lower.length;
			quads.add(quad(
				sprite,
				lower[side], upper[side], upper[next], lower[next],
				new Uv(0f, 1f), new Uv(0f, 0f), new Uv(1f, 0f), new Uv(1f, 1f)
			));
		}
		for (int side = 0; side < lower.length; side++) {
			// The edge shared with each side face is walked in the opposite direction, keeping
			// neighbouring faces wound the same way; the repeated peak makes a triangle.
			quads.add(quad(
				sprite,
				upper[(side + 1) % lower.length], upper[side], peak, peak,
				new Uv(1f, 1f), new Uv(0f, 1f), new Uv(0.5f, 0f), new Uv(0.5f, 0f)
			));
		}
		return new DetailPart(quads, sprite);
	}

	/**
	 * Builds a branch as two tapered box segments from start through a kinked middle to end, with
	 * cork caps on both ends and, when forkLength is positive, a thinner fork with its own cap.
	 */
	private static BlockStateModelPart bakeBranch(
		TextureAtlasSprite side,
		TextureAtlasSprite cork,
		BranchSpec spec,
		float surfaceY
	) {
		float cosine = (float) Math.cos(spec.rotation());
		float sine = (float) Math.sin(spec.rotation());
		// (normalX, normalZ) is the horizontal perpendicular to the branch, used for both the kink
		// and the width of each cross section.
		float normalX = -sine;
		float normalZ = cosine;
		float halfLength = spec.length() * 0.5f;
		float startX = spec.centerX() - cosine * halfLength;
		float startZ = spec.centerZ() - sine * halfLength;
		float endX = spec.centerX() + cosine * halfLength;
		float endZ = spec.centerZ() + sine * halfLength;
		// The middle sits at middleFraction along the branch and is pushed sideways by kink; for
		// branch 0, 0.46 of a 0.50 length is 0.23 from the start, then 0.025 to the side.
		float middleX = startX + (endX - startX) * spec.middleFraction()
			+ normalX * spec.kink();
		float middleZ = startZ + (endZ - startZ) * spec.middleFraction()
			+ normalZ * spec.kink();
		float width = spec.thickness();
		// Each center is raised by its own half-height, so the start bottom rests on surface +
		// EPSILON and the middle and end bottoms rest lift and 0.35 × lift higher.
		var start = crossSection(
			startX,
			surfaceY + EPSILON + width * 0.38f,
			startZ,
			normalX,
			normalZ,
			width * 0.500f,
			width * 0.380f
		);
		var middle = crossSection(
			middleX,
			surfaceY + EPSILON + width * 0.34f + spec.lift(),
			middleZ,
			normalX,
			normalZ,
			width * 0.430f,
			width * 0.340f
		);
		var end = crossSection(
			endX,
			surfaceY + EPSILON + width * 0.27f + spec.lift() * 0.35f,
			endZ,
			normalX,
			normalZ,
			width * 0.325f,
			width * 0.270f
		);
		// Two segments of three faces plus two caps give 8 quads; a fork adds one segment and one
		// cap for 12.
		var quads = new ArrayList<BakedQuad>(spec.forkLength() > 0f ? 12 : 8);
		addBranchSegment(quads, side, start, middle, 0f, 0.5f);
		addBranchSegment(quads, side, middle, end, 0.5f, 1f);
		quads.add(quad(
			cork,
			start[0], start[1], start[2], start[3],
			new Uv(0f, 0f), new Uv(1f, 0f), new Uv(1f, 1f), new Uv(0f, 1f)
		));
		// Corners are listed in reverse so this cap faces the other way from the start cap.
		quads.add(quad(
			cork,
			end[3], end[2], end[1], end[0],
			new Uv(0f, 1f), new Uv(1f, 1f), new Uv(1f, 0f), new Uv(0f, 0f)
		));
		if (spec.forkLength() > 0f) {
			float forkRotation = spec.rotation() + spec.forkAngle();
			float forkCosine = (float) Math.cos(forkRotation);
			float forkSine = (float) Math.sin(forkRotation);
			float forkNormalX = -forkSine;
			float forkNormalZ = forkCosine;
			// The fork section is 58% of the middle section, and its bottom rests at the same
			// height as the middle's.
			float forkHalfWidth = width * 0.430f * 0.58f;
			float forkHalfHeight = width * 0.340f * 0.58f;
			var fork = crossSection(
				middleX + forkCosine * spec.forkLength(),
				surfaceY + EPSILON + spec.lift() + forkHalfHeight,
				middleZ + forkSine * spec.forkLength(),
				forkNormalX,
				forkNormalZ,
				forkHalfWidth,
				forkHalfHeight
			);
			// The fork starts from the middle section itself, sharing its corners, and its U range
			// continues from 0.5 to 0.82.
			addBranchSegment(quads, side, middle, fork, 0.5f, 0.82f);
			quads.add(quad(
				cork,
				fork[3], fork[2], fork[1], fork[0],
				new Uv(0f, 1f), new Uv(1f, 1f), new Uv(1f, 0f), new Uv(0f, 0f)
			));
		}
		// The bark sprite doubles as the particle texture.
		return new DetailPart(quads, side);
	}

	/**
	 * Joins two cross sections corner by corner with three faces; U runs from nearU to farU along
	 * the branch and V from 0 to 1 across each face.
	 */
	private static void addBranchSegment(
		List<BakedQuad> quads,
		TextureAtlasSprite sprite,
		Point[] near,
		Point[] far,
		float nearU,
		float farU
	) {
		// Side 2 is the underside resting on the ground and is left out.
		for (int side : new int[] { 0, 1, 3 }) {
			// Side 3 pairs corner 3 with corner 0.
			int next = (side + 1) & 3;
			quads.add(quad(
				sprite,
				near[side], far[side], far[next], near[next],
				new Uv(nearU, 0f), new Uv(farU, 0f),
				new Uv(farU, 1f), new Uv(nearU, 1f)
			));
		}
	}

	/**
	 * Returns a rectangle in the vertical plane through (x, y, z): corners 0 and 1 on top at
	 * +normal and -normal, corners 2 and 3 below at -normal and +normal, so side k runs from
	 * corner k to k + 1.
	 */
	private static Point[] crossSection(
		float x,
		float y,
		float z,
		float normalX,
		float normalZ,
		float halfWidth,
		float halfHeight
	) {
		return new Point[] {
			new Point(x + normalX * halfWidth, y + halfHeight, z + normalZ * halfWidth),
			new Point(x - normalX * halfWidth, y + halfHeight, z - normalZ * halfWidth),
			new Point(x - normalX * halfWidth, y - halfHeight, z - normalZ * halfWidth),
			new Point(x + normalX * halfWidth, y - halfHeight, z + normalZ * halfWidth)
		};
	}

	private static BakedQuad quad(
		TextureAtlasSprite sprite,
		Point p0,
		Point p1,
		Point p2,
		Point p3,
		Uv uv0,
		Uv uv1,
		Uv uv2,
		Uv uv3
	) {
		// Every quad is solid-layer, untinted, opaque white and uses ambient occlusion.
		var quad = new MutableQuad()
			.setSprite(
				sprite,
				ChunkSectionLayer.SOLID,
				Sheets.cutoutBlockItemSheet(),
				Sheets.cutoutBlockItemGlintSheet(),
				Sheets.cutoutItemGlintSpecialSheet()
			)
			.setTintIndex(-1)
			.setShadeOverride(null)
			.setLightEmission(0)
			.setAmbientOcclusion(true)
			.setColor(0xffffffff);
		var points = new Point[] { p0, p1, p2, p3 };
		var uvs = new Uv[] { uv0, uv1, uv2, uv3 };
		for (int vertex = 0; vertex < 4; vertex++) {
			var point = points[vertex];
			quad.setPosition(vertex, point.x(), point.y(), point.z());
			var uv = uvs[vertex];
			quad.setUvFromSprite(vertex, uv.u(), uv.v());
		}
		// Normals are derived from the positions only after all four are set.
		return quad.recomputeNormals(true).toBakedQuad();
	}

	/**
	 * Positions and sizes are in block units; radiusX and radiusZ are base half-extents, rotation
	 * is in radians, and the peak offsets move the upper ring and peak.
	 */
	private record RockSpec(
		float centerX,
		float centerZ,
		float radiusX,
		float radiusZ,
		float height,
		float rotation,
		float peakOffsetX,
		float peakOffsetZ
	) {
	}

	/**
	 * length, thickness, kink, lift and forkLength are in block units; rotation and forkAngle are
	 * radians, the fork heading being relative to the branch, and forkLength 0 means no fork.
	 */
	private record BranchSpec(
		float centerX,
		float centerZ,
		float length,
		float thickness,
		float rotation,
		float middleFraction,
		float kink,
		float lift,
		float forkLength,
		float forkAngle
	) {
	}

	private record Point(float x, float y, float z) {
	}

	private record Uv(float u, float v) {
	}

	private static final class DetailPart implements BlockStateModelPart {
		private final List<BakedQuad> quads;
		private final Material.Baked particle;

		private DetailPart(List<BakedQuad> quads, TextureAtlasSprite sprite) {
			this.quads = List.copyOf(quads);
			particle = new Material.Baked(sprite, false);
		}

		@Override
		public List<BakedQuad> getQuads(@Nullable Direction side) {
			// All quads are returned only for the null side, so neighbouring blocks never cull a
			// detail; each face direction gets the empty list.
			return side == null ? quads : NO_QUADS;
		}

		@Override
		public boolean useAmbientOcclusion() {
			return true;
		}

		public TriState ambientOcclusion() {
			return TriState.TRUE;
		}

		@Override
		public Material.Baked particleMaterial() {
			return particle;
		}

		@Override
		public int materialFlags() {
			// Reads the flags of the first quad; every part built here has at least eight quads,
			// so the list is never empty.
			return quads.getFirst().materialInfo().flags();
		}
	}

	/**
	 * One rock near each quarter of the block, with sizes in multiples of 1/128 block.
	 */
	private static final List<RockSpec> ROCK_SPECS = List.of(
		new RockSpec(0.37f, 0.39f, 0.1875f, 0.15625f, 0.125f, 0.10f, 0.012f, -0.008f),
		new RockSpec(0.63f, 0.37f, 0.15625f, 0.203125f, 0.171875f, 1.03f, -0.015f, 0.010f),
		new RockSpec(0.39f, 0.65f, 0.2109375f, 0.1328125f, 0.1015625f, 2.14f, 0.018f, 0.006f),
		new RockSpec(0.66f, 0.64f, 0.171875f, 0.1796875f, 0.1875f, 2.83f, -0.010f, -0.016f)
	);

	/**
	 * Only the last two branches fork, turned -0.82 and 0.88 radians from their branch.
	 */
	private static final List<BranchSpec> BRANCH_SPECS = List.of(
		new BranchSpec(0.42f, 0.42f, 0.50f, 0.0625f, 0.22f, 0.46f, 0.025f, 0.006f, 0f, 0f),
		new BranchSpec(0.62f, 0.40f, 0.5625f, 0.078125f, 1.17f, 0.52f, -0.032f, 0.009f, 0f, 0f),
		new BranchSpec(0.43f, 0.65f, 0.625f, 0.09375f, 2.30f, 0.43f, 0.038f, 0.004f, 0.21875f, -0.82f),
		new BranchSpec(0.60f, 0.62f, 0.671875f, 0.0703125f, -0.82f, 0.55f, -0.044f, 0.011f, 0.234375f, 0.88f)
	);
}
