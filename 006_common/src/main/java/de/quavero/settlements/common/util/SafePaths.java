/*
 * Checks bundle entry names and keeps filesystem paths below a root directory. Entry names are
 * validated purely as text. Joining a relative path to a root confines it lexically after
 * normalization. The symbolic-link check then inspects the actual filesystem for a resolved path,
 * refusing links in any existing component and real locations outside the root.
 */
package de.quavero.settlements.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Path helpers for safe traversal below a root and for bundle entry validation. */
public final class SafePaths {
    private SafePaths() {
    }

    public static String requireBundlePath(String path) {
        // A NUL character or a backslash is refused outright, so only forward slashes can separate
        // segments.
        if (path == null || path.isBlank() || path.indexOf(0) >= 0 || path.contains("\\")) {
            throw new IllegalArgumentException("invalid bundle path");
        }
        // Absolute paths, drive-letter prefixes, a trailing slash and empty segments are refused;
        // for example "runtime/definition.json" passes and "/runtime" fails.
        if (path.startsWith("/") || path.matches("^[A-Za-z]:.*") || path.endsWith("/") || path.contains("//")) {
            throw new IllegalArgumentException("bundle path must be relative and normalized: " + path);
        }
        // Segments such as " ", "." or ".." fail, so "a/../b" is rejected even though it would
        // normalize inside.
        for (String segment : path.split("/")) {
            if (segment.isBlank() || segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("unsafe bundle path: " + path);
            }
        }
        return path;
    }

    public static Path resolveInside(Path root, String relative) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/root2/x" is not inside "/root". Since
        // the check is lexical, links are not followed; "../x" normalizes outside and throws.
        Path candidate = normalizedRoot.resolve(relative).normalize();
        if (!candidate.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("path escapes root: " + relative);
        }
        return candidate;
    }

    /**
     * Rejects symbolic links in every existing component of the target path and targets whose
     * real location lies outside the root.
     */
    public static void requireNoSymbolicLinks(Path root, Path resolved) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        Path normalizedResolved = resolved.toAbsolutePath().normalize();
        if (!normalizedResolved.startsWith(normalizedRoot)) {
            throw new IllegalArgumentException("path escapes root: " + resolved);
        }
        // The walk starts at the filesystem root, so links among the root directory's own
        // ancestors are refused too.
        Path cursor = normalizedRoot.getRoot();
        if (cursor == null) {
            throw new IllegalArgumentException("path has no filesystem root: " + normalizedRoot);
        }
        for (Path component : normalizedResolved) {
            cursor = cursor.resolve(component);
            // NOFOLLOW_LINKS makes a dangling link still count as existing, so it is caught as
            // well.
            if (Files.exists(cursor, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(cursor)) {
                throw new IOException("symbolic links are not allowed in import paths: " + cursor);
            }
        }
        if (Files.exists(normalizedRoot, LinkOption.NOFOLLOW_LINKS)) {
            Path canonicalRoot = normalizedRoot.toRealPath();
            // For a target that does not exist yet, this climbs to its nearest existing ancestor
            // and compares that ancestor's real path with the root's real path.
            Path nearestExisting = normalizedResolved;
            while (nearestExisting != null && !Files.exists(nearestExisting, LinkOption.NOFOLLOW_LINKS)) {
                nearestExisting = nearestExisting.getParent();
            }
            if (nearestExisting != null && nearestExisting.startsWith(normalizedRoot)
                    && !nearestExisting.toRealPath().startsWith(canonicalRoot)) {
                throw new IOException("import path resolves outside allowed root: " + normalizedResolved);
            }
        }
    }
}
