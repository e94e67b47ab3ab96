/*
 * Chooses the next focus target id, either in list order (tab) or spatially toward an arrow
 * direction (arrow). arrow falls back to tab when the current id is absent.
 */
package de.quavero.settlements.runtime.client;

import java.util.List;

final class TraderFocusNavigation {
    private TraderFocusNavigation() {
    }

    record Target(String id, int x, int y, int width, int height) {
        double centerX() {
            return this.x + this.width / 2.0D;
        }

        double centerY() {
            return this.y + this.height / 2.0D;
        }
    }

    static String tab(List<Target> targets, String current, boolean backwards) {
        if (targets.isEmpty()) {
            return "";
        }
        int index = -1;
        // If ids repeat, the last match wins. An unknown current starts at the first target, or
        // the last when going backwards, and floorMod wraps past either end.
        for (int i = 0; i < targets.size(); i++) if (targets.get(i).id().equals(current)) index = i;
        if (index < 0) return targets.get(backwards ? targets.size() - 1 : 0).id();
        return targets.get(
                Math.floorMod(index + (backwards ? -1 : 1), targets.size())).id();
    }

    static String arrow(List<Target> targets, String current, int dx, int dy) {
        Target from = targets.stream().filter(t -> t.id().equals(current)).findFirst().orElse(null);
        if (from == null) return tab(targets, "", false);
        String result = current;
        double closest = Double.POSITIVE_INFINITY;
        for (Target to : targets) {
            double x = to.centerX() - from.centerX();
            double y = to.centerY() - from.centerY();
            // Only targets strictly ahead count, and squared lateral offset costs four times as
            // much. Moving right, a target 10 ahead scores 100, and one 6 ahead and 4 off scores
            // 36 + 64 = 100; on a tie the earlier target stays. With nothing ahead, focus stays
            // put.
            double forward = x * dx + y * dy;
            if (forward <= 0) {
                continue;
            }
            double lateral = dx == 0 ? Math.abs(x) : Math.abs(y);
            double score = forward * forward + lateral * lateral * 4.0;
            if (score < closest) {
                closest = score;
                result = to.id();
            }
        }
        return result;
    }
}
