package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final List<C3LocalPlaceTemplate> templates;
    private final List<RegionalSettlementPlan.Point> coarseAnchors;
    private final Set<RegionalSettlementPlan.Point> coarseUsablePoints;

    public RegionalSettlementPlan.Point coarseAnchor(int ordinal) {
        // An ordinal indexes the coarse anchor list, so it is valid from zero to size minus one,
        // and only when a coarse simulation exists.
        if (!hasCoarseSimulation() || ordinal < 0 || ordinal >= coarseAnchors.size()) {
            throw new IllegalArgumentException("C3 catalog has no coarse anchor for ordinal");
        }
        return coarseAnchors.get(ordinal);
    }

    /** Membership predicate over the coarse A_usable point set. */
    public boolean coarseUsable(RegionalSettlementPlan.Point point) {
        Objects.requireNonNull(point, "C3 coarse A_usable point");
        // A replay-only catalog throws here rather than answering false.
        if (!hasCoarseSimulation()) {
            throw new IllegalStateException("replay-only C3 catalog has no coarse simulation");
        }
        return coarseUsablePoints.contains(point);
    }

    public int coarseUsablePointCount() {
        return coarseUsablePoints.size();
    }

    public C3LocalPlaceTemplate template(int ordinal) {
        if (ordinal < 0 || ordinal >= templates.size()) {
            throw new IllegalArgumentException("C3 local-place ordinal is outside its schedule");
        }
        return templates.get(ordinal);
    }

    public C3LocalPlaceTemplate replay(int ordinal, RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(location, "persisted C3 location");
        C3LocalPlaceTemplate template = template(ordinal);
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        // A persisted location is accepted only if its id, roles and plot count match the template
        // identity and its evidence, gateway and envelope are all present and equal to the
        // template's. Any missing or differing field throws instead of falling back to the
        // template.
        if (!location.id().equals(identity.locationId())
                || location.role() != identity.role()
                || location.traderRole() != identity.traderRole()
                || location.plotCount() != identity.plotCount()
                || location.localLayoutEvidence().isEmpty()
                || !location.localLayoutEvidence().orElseThrow().equals(template.evidence())
                || location.gateway().isEmpty()
                || !location.gateway().orElseThrow().equals(template.gateway())
                || location.localPlaceEnvelope().isEmpty()
                || !location.localPlaceEnvelope().orElseThrow().equals(template.envelope())) {
            throw new IllegalArgumentException("persisted C3 location differs from its template");
        }
        return template;
    }

    public static RegionalSettlementPlan.LocationRole role(int ordinal) {
        return C3RegionalRoleSchedule.role(ordinal);
    }

    public static long squaredMinimumDistance(
            C3LocalPlaceTemplate first, RegionalSettlementPlan.Point firstAnchor,
            C3LocalPlaceTemplate second, RegionalSettlementPlan.Point secondAnchor) {
        Objects.requireNonNull(first, "first C3 local-place template");
        Objects.requireNonNull(firstAnchor, "first C3 local-place anchor");
        Objects.requireNonNull(second, "second C3 local-place template");
        Objects.requireNonNull(secondAnchor, "second C3 local-place anchor");
        // Each envelope is moved to its anchor's x and z before measuring, so the distance is in
        // world space. It stays squared, so compare it against a squared limit.
        return first.envelope().at(firstAnchor.x(), firstAnchor.z())
                .squaredMinimumDistanceTo(second.envelope().at(secondAnchor.x(), secondAnchor.z()));
    }

    private static String requireHash(String hash) {
        if (hash == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("C3 local-place asset hash is invalid");
        }
        return hash;
    }
}
