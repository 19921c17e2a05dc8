package com.alpha.alphaac.checks;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Detects Baritone-style automated movement patterns by analyzing position history.
 *
 * This check evaluates the linearity and regularity of the player's recent
 * movement to flag straight, evenly spaced paths.
 */
public final class BaritonePatternCheck implements Check {

    private static final int MIN_SAMPLES = 20;
    private static final double LINEARITY_THRESHOLD = 0.85;
    private static final double REGULARITY_THRESHOLD = 0.9;

    @Override public String getName()     { return "BaritonePattern"; }
    @Override public String getCategory() { return "movement"; }

    /**
     * Scores the whole stored history, not a window of it. With fewer than 20 samples nothing is
     * scored, so the score neither grows nor decays.
     */
    @Override
    public void check(Player player, MovementData data, Object event) {
        Deque<MovementData.PositionSample> positions = data.positionHistory;
        if (positions == null || positions.size() < MIN_SAMPLES) return;

        // ── Linearity analysis ──
        List<MovementData.PositionSample> recent = new LinkedList<>();
        for (MovementData.PositionSample loc : positions) {
            recent.add(loc);
        }
        double linearityScore = linearity(
            recent.stream().map(loc -> loc.location).collect(Collectors.toList())
        );

        // ── Regularity analysis ──
        double regularityScore = regularity(
            recent.stream().map(loc -> loc.location).collect(Collectors.toList())
        );

        // Flag if movement is both highly linear and highly regular
        if (linearityScore > LINEARITY_THRESHOLD && regularityScore > REGULARITY_THRESHOLD) {
            data.addViolation(getName(), 1.5);
            if (data.getViolation(getName()) > 6.0) {
                data.handleViolation(getName(), 2.0);
            }
        } else {
            data.decayViolation(getName(), 0.2);
        }
    }

    /**
     * Calculates how linear the movement path is.
     * A score of 1.0 means perfectly straight movement.
     */
    private static double linearity(List<Location> locations) {
        // Straight-line distance divided by path length, within 0 to 1. For example, (0,0,0) to
        // (3,0,0) to (3,4,0) gives 5 / 7, about 0.71. All samples must be in one world, since
        // Location.distance throws otherwise.
        if (locations.size() < 2) return 0;
        LinkedList<Location> dq = new LinkedList<>(locations);
        double totalDist = 0;
        double directDist = dq.getFirst().distance(dq.getLast());
        for (int i = 0; i < dq.size() - 1; i++) {
            totalDist += dq.get(i).distance(dq.get(i + 1));
        }
        if (totalDist == 0) return 0;
        return directDist / totalDist; // 1.0 means perfectly straight path
    }

    /**
     * Calculates how consistent the movement distances are across samples.
     * A high score means the player moves in very uniform distances.
     */
    private static double regularity(List<Location> locations) {
        // One minus the standard deviation over the mean of the step lengths. Steps 1, 1, 1 give
        // 1.0; steps 1 and 3 give 1 - 1/2 = 0.5. Very uneven steps can go below zero.
        if (locations.size() < 3) return 0;

        LinkedList<Double> dists = new LinkedList<>();
        for (int i = 0; i < locations.size() - 1; i++) {
            dists.add(locations.get(i).distance(locations.get(i + 1)));
        }
        if (dists.isEmpty()) return 0;

        double avg = dists.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double variance = dists.stream()
            .mapToDouble(d -> Math.pow(d - avg, 2))
            .average().orElse(0);

        // A player standing still has a mean step of 0 and scores 0 instead of dividing by zero.
        if (avg == 0) return 0;
        return 1.0 - (Math.sqrt(variance)/avg);
    }
}
