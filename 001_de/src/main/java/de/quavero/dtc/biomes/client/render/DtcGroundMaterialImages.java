/*
 * Resolves and loads opaque ground material images for biome textures. Sand and snow of five owned
 * biomes are redirected to vanilla block textures, which are read at 16x16 and pixel-doubled to
 * 32x32, while other textures must already be 32x32. Loading goes from an identifier through
 * textureFile and the resource manager into the private read, which rejects animated, non-RGBA or
 * translucent images. Shared wraps one resource in a reference count so several users load the
 * image once and the last release closes it.
 */
package de.quavero.dtc.biomes.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

final class DtcGroundMaterialImages {
	private DtcGroundMaterialImages() {
	}

	/** Maps the sand and snow textures of the owned biomes onto the vanilla textures. */
	static Identifier sourceTexture(Identifier logical) {
		if (!logical.getNamespace().equals("b7_biomes")) {
			return logical;
		}
		// The -1 limit keeps trailing empty segments, so a path ending in a slash is not
		// redirected; b7_biomes:block/biome/desert/sand becomes minecraft:block/sand.
		var parts = logical.getPath().split("/", -1);
		if (parts.length != 4 || !parts[0].equals("block") || !parts[1].equals("biome")) {
			return logical;
		}
		boolean owned = switch (parts[2]) {
			case "desert", "pine_forest", "snow", "burnt_forest", "radioactive_wasteland" -> true;
			default -> false;
		};
		return owned && (parts[3].equals("sand") || parts[3].equals("snow"))
			? Identifier.fromNamespaceAndPath("minecraft", "block/" + parts[3])
			: logical;
	}

	static Identifier textureFile(Identifier logical) {
		// Converts the resolved sprite identifier into its texture file location.
		return SpriteSource.TEXTURE_ID_CONVERTER.idToFile(sourceTexture(logical));
	}

	static NativeImage read(ResourceManager resources, Identifier logical) throws IOException {
		var file = textureFile(logical);
		// A missing file becomes an IOException, so callers handle it like a read failure.
		var resource = resources.getResource(file)
			.orElseThrow(() -> new IOException("Missing ground material " + file));
		return read(resource, logical);
	}

	/**
	 * Lazy, reference-counted image: get reads once and caches, each counted user calls release
	 * once, and the last release closes the image, so users must not close it or use it after
	 * releasing.
	 */
	static final class Shared {
		private final Identifier logical;
		private final Resource resource;
		private int references;
		private @Nullable NativeImage image;

		Shared(Identifier logical, Resource resource, int references) {
			this.logical = Objects.requireNonNull(logical);
			this.resource = Objects.requireNonNull(resource);
			if (references <= 0) {
				throw new IllegalArgumentException("Positive image reference count required");
			}
			this.references = references;
		}

		synchronized NativeImage get() throws IOException {
			// Once the count reaches zero, get fails rather than reading again.
			if (references == 0) {
				throw new IOException("Ground material was already released: " + logical);
			}
			if (image == null) {
				image = read(resource, logical);
			}
			return image;
		}

		synchronized void release() {
			if (references == 0) {
				throw new IllegalStateException("Ground material released too often: " + logical);
			}
			// Only the final release closes the cached image; an image never loaded needs no
			// close.
			if (--references == 0 && image != null) {
				image.close();
				image = null;
			}
		}
	}

	private static NativeImage read(Resource resource, Identifier logical) throws IOException {
		if (resource.metadata().getSection(AnimationMetadataSection.TYPE).isPresent()) {
			throw new IOException("Animated ground material is unsupported: " + textureFile(logical));
		}
		NativeImage source;
		try (InputStream stream = resource.open()) {
			source = NativeImage.read(stream);
		}
		// A changed identifier means a vanilla texture, which must be 16x16; owned textures must
		// be 32x32.
		boolean face = !sourceTexture(logical).equals(logical);
		try {
			validate(source, face ? 16 : 32);
		} catch (RuntimeException exception) {
			// The freshly read image is closed before the validation error is rethrown.
			source.close();
			throw exception;
		}
		if (!face) {
			return source;
		}
		// Vanilla 16x16 textures are upscaled to 32x32 by pixel doubling.
		try (source) {
			var output = new NativeImage(NativeImage.Format.RGBA, 32, 32, false);
			try {
				for (int y = 0; y < 32; y++) {
					for (int x = 0; x < 32; x++) {
						// Shifting by one maps each 2x2 output block to one source pixel; output
						// (5, 3) reads source (2, 1).
						output.setPixel(x, y, source.getPixel(x >> 1, y >> 1));
					}
				}
			} catch (RuntimeException exception) {
				// The output is closed if copying fails; try-with-resources closes the source
				// either way.
				output.close();
				throw exception;
			}
			return output;
		}
	}

	private static void validate(NativeImage image, int size) {
		if (image.format() != NativeImage.Format.RGBA
			|| image.getWidth() != size
			|| image.getHeight() != size) {
			throw new IllegalArgumentException("Ground material must be RGBA " + size + "x" + size);
		}
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Every pixel must have alpha 255.
				if (ARGB.alpha(image.getPixel(x, y)) != 255) {
					throw new IllegalArgumentException("Ground material must be fully opaque");
				}
			}
		}
	}
}
