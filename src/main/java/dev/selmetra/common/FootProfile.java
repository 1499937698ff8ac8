/*
 * Describes an entity's feet as a fixed list of Foot entries, each with size, sideways and forward
 * offset in blocks, a shape, and the alternating phase it lands in. The static factories take
 * measurements in sixteenths of a block and build two-foot, four-foot or single-point layouts
 * through foot(). contacts(phase) picks the feet for one step. scale() combines the width ratio,
 * the age scale and babyScale into a size multiplier.
 */
package dev.selmetra.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public record FootProfile(List<FootProfile.Foot> feet, float babyScale) {
	public FootProfile {
		// List.copyOf makes the list immutable and rejects null feet.
		feet = List.copyOf(feet);
	}

	public record Foot(float width, float length, float side, float forward, Track.Shape shape, boolean phase) {
		public boolean left() {
			// A positive side offset is the left foot; biped() puts its +stance foot in phase
			// true.
			return side > 0f;
		}
	}

	public List<Foot> contacts(boolean phase) {
		return feet.stream().filter(foot -> foot.phase() == phase).toList();
	}

	public List<Foot> landing() {
		// Keeps only the first foot at each (side, forward) position, so contact(), whose two feet
		// both sit at (0, 0), lands just its phase-true foot.
		Set<List<Float>> forefeet = new HashSet<>();
		return feet.stream().filter(foot -> forefeet.add(List.of(foot.side(), foot.forward()))).toList();
	}

	public float largestFoot() {
		// Returns 0 when the profile has no feet.
		return (float) feet.stream().mapToDouble(foot -> Math.max(foot.width(), foot.length())).max().orElse(0.0);
	}

	public float scale(float widthRatio, float ageScale, boolean baby) {
		// The age scale is clamped to 0.01 so it never divides by zero; for example, ratio 0.9 and
		// age scale 0.5 for a baby with babyScale 0.5 give 0.9 / 0.5 * 0.5 = 0.9.
		return widthRatio / Math.max(0.01f, ageScale) * (baby ? babyScale : 1f);
	}

	public FootProfile babies(float scale) {
		return new FootProfile(feet, scale);
	}

	public static FootProfile biped(Track.Shape shape, double width, double length, double stance) {
		return new FootProfile(List.of(
				foot(shape, width, length, stance, 0, true),
				foot(shape, width, length, -stance, 0, false)
		), 0.5f);
	}

	public static FootProfile quad(Track.Shape shape, double width, double length, double stance, double front, double rear) {
		return quadruped(shape, width, length, stance, front, shape, width, length, stance, rear);
	}

	public static FootProfile quadruped(Track.Shape frontShape, double frontWidth, double frontLength, double frontStance, double front,
			Track.Shape rearShape, double rearWidth, double rearLength, double rearStance, double rear) {
		// Feet step in diagonal pairs: phase true lands the front foot at +frontStance with the
		// rear foot at -rearStance, and phase false lands the opposite diagonal.
		return new FootProfile(List.of(
				foot(frontShape, frontWidth, frontLength, frontStance, front, true),
				foot(rearShape, rearWidth, rearLength, -rearStance, -rear, true),
				foot(frontShape, frontWidth, frontLength, -frontStance, front, false),
				foot(rearShape, rearWidth, rearLength, rearStance, -rear, false)
		), 0.5f);
	}

	public static FootProfile contact(Track.Shape shape, double width, double length) {
		return new FootProfile(List.of(
				foot(shape, width, length, 0, 0, true),
				foot(shape, width, length, 0, 0, false)
		), 0.5f);
	}

	public static Foot foot(Track.Shape shape, double width, double length, double side, double forward, boolean phase) {
		// Every measurement is divided by 16 into block units, so a width of 4 becomes 0.25.
		return new Foot((float) (width / 16.0), (float) (length / 16.0), (float) (side / 16.0), (float) (forward / 16.0), shape, phase);
	}
}
