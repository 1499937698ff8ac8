/*
 * Follows one trail through tracks and keeps a steady hover focus on one trail. Two tracks share a
 * trail when source, segment and dimension match; next combines this with a track's stored
 * next-step id to pick that step's nearest contact. Focus keeps state between calls: a hovered
 * track on the anchored trail moves the anchor, while a different trail must stay hovered for six
 * ticks before it takes over. update is meant to be called each tick with the currently available
 * tracks.
 */
package dev.selmetra.common;

import java.util.Collection;
import java.util.Comparator;
import java.util.UUID;

/** Helpers for following one trail across successive steps. */
public final class TrailReading {
    private TrailReading() {
    }

    public static boolean sameTrail(Track trail, Track reference) {
        return trail.source().equals(reference.source())
                && trail.segment() == reference.segment()
                && trail.dimension().equals(reference.dimension());
    }

    /**
     * Returns the contact of the following step on the same trail nearest to {@code from},
     * or null if there is none.
     */
    public static Track next(Track from, Collection<Track> available) {
        // A next step of 0 means the trail ends at this track.
        if (from.nextStep() == 0) return null;
        return available.stream()
                .filter(candidate -> sameTrail(from, candidate)
                        && candidate.step() == from.nextStep()
                        && candidate.born() >= from.born())
                .min(Comparator.comparingDouble(candidate ->
                        candidate.distanceSquared(from.x(), from.y(), from.z())))
                .orElse(null);
    }

    /** Keeps focus on one hovered trail, switching only after another has been hovered for a few ticks. */
    public static final class Focus {
        /**
         * The anchor is re-resolved by id each update; candidate and candidateSegment name a rival
         * trail hovered since candidateSince.
         */
        private Track anchor;
        private UUID candidate;
        private long candidateSegment;
        private long candidateSince;
        private long lastSeen;

        public void clear() {
            anchor = null;
            candidate = null;
        }

        public void update(Track hovered, Collection<Track> available, long tick) {
            if (anchor != null) {
                // The anchor is dropped if its id is no longer available or if it was last
                // confirmed more than 20 ticks ago.
                anchor = available.stream()
                        .filter(trail -> trail.id() == anchor.id() && sameTrail(trail, anchor))
                        .findFirst()
                        .orElse(null);
                if (tick - lastSeen > 20L) {
                    anchor = null;
                }
            }

            if (hovered == null) {
                candidate = null;
                return;
            }
            // Hovering any step of the anchored trail moves the anchor to that track and discards
            // the rival.
            if (anchor != null && sameTrail(anchor, hovered)) {
                anchor = hovered;
                lastSeen = tick;
                candidate = null;
                return;
            }
            // A new rival restarts the timer: first hovered at tick 100, it takes over on the
            // update at tick 106.
            if (!hovered.source().equals(candidate) || hovered.segment() != candidateSegment) {
                candidate = hovered.source();
                candidateSegment = hovered.segment();
                candidateSince = tick;
            }
            if (tick - candidateSince >= 6L) {
                anchor = hovered;
                lastSeen = tick;
                candidate = null;
            }
        }

        /**
         * Looks the anchor up again in the given tracks without changing state; null if it is
         * absent.
         */
        public Track current(Collection<Track> available) {
            if (anchor == null) return null;
            return available.stream()
                    .filter(track -> track.id() == anchor.id() && sameTrail(track, anchor))
                    .findFirst()
                    .orElse(null);
        }
    }
}
