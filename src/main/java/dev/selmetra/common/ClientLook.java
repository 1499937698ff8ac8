/*
 * Immutable track-rendering settings; color(kind) returns the configured color for animal, mob or
 * player tracks.
 */
package dev.selmetra.common;

public record ClientLook(
		double trackSize,
		double opacity,
		double indentStrength,
		double drawDistance,
		int maxDecalsPerFrame,
		boolean groundParticles,
		int animalColor,
		int mobColor,
		int playerColor
) {
	public int color(Track.Kind kind) {
		return switch (kind) {
			case ANIMAL -> animalColor;
			case MOB -> mobColor;
			case PLAYER -> playerColor;
		};
	}
}
