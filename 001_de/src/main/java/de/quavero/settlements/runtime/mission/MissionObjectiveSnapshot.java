/*
 * Captures, once, the living monsters that carry a mission's owner tag around a POI, and answers
 * objective questions from that captured list instead of querying the level again. capture builds
 * one search box from the property bounds and one from the mission bounds, queries the level once
 * over a box enclosing both, and copies the result. sumLivingInProperty, hasLivingInMission and
 * nearestLivingInProperty then filter that copy by the matching box. The snapshot also fixes the
 * sleeper groups that the POI's anchors require, next to a copy of the groups activated so far,
 * and matches tells a caller whether a held snapshot still fits the same level, mission and POI.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

final class MissionObjectiveSnapshot {
    /**
     * Horizontal margin in blocks added around each bounds box; the vertical margin is fixed at 8
     * in searchBounds.
     */
    private static final double SEARCH_MARGIN = 32.0d;

    private final ServerLevel level;
    private final UUID missionUuid;
    private final UUID poiUuid;
    private final AABB propertySearch;
    private final AABB missionSearch;
    private final EntityView<Monster> monsters;
    private final Set<String> requiredGroups;
    private final Set<String> activatedGroups;

    private MissionObjectiveSnapshot(ServerLevel level,
                                     UUID missionUuid,
                                     UUID poiUuid,
                                     AABB propertySearch,
                                     AABB missionSearch,
                                     EntityView<Monster> monsters,
                                     Set<String> requiredGroups,
                                     Set<String> activatedGroups) {
        this.level = level;
        this.missionUuid = missionUuid;
        this.poiUuid = poiUuid;
        this.propertySearch = propertySearch;
        this.missionSearch = missionSearch;
        this.monsters = monsters;
        this.requiredGroups = requiredGroups;
        this.activatedGroups = activatedGroups;
    }

    static MissionObjectiveSnapshot capture(ServerLevel level,
                                            UUID missionUuid,
                                            PoiRecord poi,
                                            Set<String> activatedGroups) {
        AABB propertySearch = searchBounds(poi.propertyBounds());
        AABB missionSearch = searchBounds(poi.missionBounds());
        // One query over the enclosing box serves both search boxes, so the level is asked only
        // once per snapshot.
        AABB envelope = envelope(propertySearch, missionSearch);
        String ownerTag = MissionSleeperSpawner.missionTag(missionUuid);
        // The same predicate filters the level query and every later lookup, so a monster that
        // dies after capture no longer counts.
        Predicate<Monster> ownedAlive = mob -> mob.isAlive() && mob.entityTags().contains(ownerTag);
        EntityView<Monster> monsters = EntityView.capture(
                envelope,
                box -> level.getEntitiesOfClass(Monster.class, box, ownedAlive),
                ownedAlive,
                Entity::getBoundingBox
        );
        Set<String> requiredGroups = requiredMissionGroups(poi.sleeperAnchors());
        return new MissionObjectiveSnapshot(
                level,
                missionUuid,
                poi.poiUuid(),
                propertySearch,
                missionSearch,
                monsters,
                requiredGroups,
                Set.copyOf(activatedGroups)
        );
    }

    /**
     * Only anchors whose sleeper type supports a mission objective contribute, and null or blank
     * group ids are dropped, so the result can be empty.
     */
    static Set<String> requiredMissionGroups(List<WorldSleeperAnchor> anchors) {
        Set<String> groups = new HashSet<>();
        anchors.stream()
                .filter(anchor -> SleeperActivationService.supportsMissionObjective(anchor.sleeperType()))
                .map(WorldSleeperAnchor::groupId)
                .filter(group -> group != null && !group.isBlank())
                .forEach(groups::add);
        return Set.copyOf(groups);
    }

    boolean matches(ServerLevel level, UUID missionUuid, UUID poiUuid) {
        // Levels are compared by reference, so a different ServerLevel instance for the same
        // dimension does not match.
        return this.level == level
                && this.missionUuid.equals(missionUuid)
                && this.poiUuid.equals(poiUuid);
    }

    int sumLivingInProperty(ToIntFunction<Monster> reducer) {
        return monsters.sum(propertySearch, reducer);
    }

    boolean hasLivingInMission() {
        return monsters.any(missionSearch);
    }

    Monster nearestLivingInProperty(ToDoubleFunction<Monster> distance) {
        return monsters.nearest(propertySearch, distance);
    }

    boolean allRequiredGroupsActivated() {
        return allRequiredGroupsActivated(requiredGroups, activatedGroups);
    }

    static boolean allRequiredGroupsActivated(Set<String> requiredGroups,
                                              Set<String> activatedGroups) {
        // An empty required set gives false, so a POI without qualifying anchors never counts as
        // fully activated.
        return !requiredGroups.isEmpty() && activatedGroups.containsAll(requiredGroups);
    }

    Set<String> activatedGroups() {
        return activatedGroups;
    }

    /**
     * Adding 1 to each max turns inclusive block coordinates into an exclusive box edge; for
     * example minX 0, maxX 9 gives 0 to 10, then 32 blocks of margin on each side give -32 to 42.
     */
    private static AABB searchBounds(BlockBox bounds) {
        return new AABB(
                bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0d, bounds.maxY() + 1.0d, bounds.maxZ() + 1.0d
        ).inflate(SEARCH_MARGIN, 8.0d, SEARCH_MARGIN);
    }

    private static AABB envelope(AABB first, AABB second) {
        return new AABB(
                Math.min(first.minX, second.minX), Math.min(first.minY, second.minY), Math.min(first.minZ, second.minZ),
                Math.max(first.maxX, second.maxX), Math.max(first.maxY, second.maxY), Math.max(first.maxZ, second.maxZ)
        );
    }

    /**
     * Read-only view over a fixed candidate list, where each query rechecks the active predicate
     * and intersection with the box it is given.
     */
    static final class EntityView<T> {
        private final List<T> candidates;
        private final Predicate<T> active;
        private final Function<T, AABB> bounds;

        private EntityView(List<T> candidates,
                           Predicate<T> active,
                           Function<T, AABB> bounds) {
            this.candidates = candidates;
            this.active = active;
            this.bounds = bounds;
        }

        static <T> EntityView<T> capture(AABB envelope,
                                         Function<AABB, List<T>> nativeQuery,
                                         Predicate<T> active,
                                         Function<T, AABB> bounds) {
            // The query result is copied, so later changes to the world's entity lists do not
            // alter the candidates.
            return new EntityView<>(List.copyOf(nativeQuery.apply(envelope)), active, bounds);
        }

        boolean any(AABB box) {
            for (T candidate : candidates) {
                if (matches(candidate, box)) {
                    return true;
                }
            }
            return false;
        }

        int sum(AABB box, ToIntFunction<T> reducer) {
            int total = 0;
            for (T candidate : candidates) {
                if (matches(candidate, box)) {
                    total += reducer.applyAsInt(candidate);
                }
            }
            return total;
        }

        /**
         * Returns null when no candidate matches the box; only a strictly smaller distance
         * replaces the current best, so on a tie the earlier candidate in the list is kept.
         */
        T nearest(AABB box, ToDoubleFunction<T> distance) {
            T best = null;
            double bestDistance = 0.0d;
            for (T candidate : candidates) {
                if (!matches(candidate, box)) {
                    continue;
                }
                double candidateDistance = distance.applyAsDouble(candidate);
                if (best == null || Double.compare(candidateDistance, bestDistance) < 0) {
                    best = candidate;
                    bestDistance = candidateDistance;
                }
            }
            return best;
        }

        private boolean matches(T candidate, AABB box) {
            return active.test(candidate) && bounds.apply(candidate).intersects(box);
        }
    }
}
