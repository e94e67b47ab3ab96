/*
 * Loads a set of allowed from>to root changes from one data file and answers whether a candidate
 * worldgen root may replace a persisted one. load reads the file once per call and checks every
 * digest. It wraps any read or format failure in one IllegalStateException, so accepts needs no
 * I/O.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Accepted root changes for worlds planned before a biome/worldgen data update: pairs of a
 * persisted root and the candidate root that may replace it, read from
 * {@code data/b7_cities/natural_city/legacy_worldgen_roots.json} ({@code {"accepted": [{"from":
 * sha, "to": sha}, ...]}}). A missing file accepts no change.
 */
public final class LegacyNaturalBiomeWorldgenRootCompatibility {
    public static final Identifier FILE =
            Identifier.fromNamespaceAndPath("b7_cities", "natural_city/legacy_worldgen_roots.json");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    private final Set<String> accepted;

    private LegacyNaturalBiomeWorldgenRootCompatibility(Set<String> accepted) {
        // Set.copyOf makes the set immutable and merges duplicate pairs.
        this.accepted = Set.copyOf(accepted);
    }

    /** Reads the accepted pairs; a malformed file fails the reload. */
    public static LegacyNaturalBiomeWorldgenRootCompatibility load(ResourceManager resources) {
        Optional<Resource> resource = resources.getResource(FILE);
        Set<String> accepted = new HashSet<>();
        // With no file the set stays empty, so only identical roots are accepted.
        if (resource.isPresent()) {
            try (Reader reader = resource.get().openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (JsonElement element : root.getAsJsonArray("accepted")) {
                    JsonObject pair = element.getAsJsonObject();
                    accepted.add(key(sha(pair, "from"), sha(pair, "to")));
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Malformed legacy natural-city root compatibility " + FILE, e);
            }
        }
        return new LegacyNaturalBiomeWorldgenRootCompatibility(accepted);
    }

    /** Whether the candidate root equals the persisted one or is an accepted replacement of it. */
    public boolean accepts(String persistedRoot, String candidateRoot) {
        // Pairs are one-way and are not chained. A>B accepts A then B but not B then A, and A>B
        // plus B>C does not accept A then C.
        return persistedRoot.equals(candidateRoot) || accepted.contains(key(persistedRoot, candidateRoot));
    }

    private static String sha(JsonObject pair, String name) {
        String value = pair.get(name).getAsString();
        // Only 64 lowercase hex characters pass; an uppercase digest is rejected.
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    private static String key(String from, String to) {
        // '>' never occurs in a checked digest, so each pair gives one distinct key.
        return from + ">" + to;
    }
}
