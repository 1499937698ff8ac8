/*
 * Groups the contacts of one moving entity's footfalls into committed steps. footfall() adds each
 * step's contacts to an open group, which is committed once it holds two or more footfalls and the
 * cooldown since the last commit has passed. A change of gait or light flag, or too many contacts,
 * first commits the group early. idle() commits a group left waiting after a quiet spell, flush()
 * commits at once, and discard() drops it. The last two committed groups are kept so
 * overlapsRecent can test new contacts against them with a rotated-rectangle overlap check.
 */
package dev.selmetra.common;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Footfalls {
	public record Committed(double x, double y, double z, float travelYaw, long born, List<TrackStore.Contact> contacts, Track.Gait gait, boolean light) {
	}

	private final List<TrackStore.Contact> open = new ArrayList<>();
	/**
	 * Holds at most the two most recently committed contact groups.
	 */
	private final Deque<List<TrackStore.Contact>> recent = new ArrayDeque<>();
	private double anchorX;
	private double anchorZ;
	private double lastX;
	private double lastY;
	private double lastZ;
	private float lastYaw;
	private boolean phase;
	private boolean anchored;
	/**
	 * Counts footfall calls that added contacts since the last commit.
	 */
	private int openFootfalls;
	private long openBorn;
	private long lastFootfall;
	// Far in the past so the first commit is never held back by the cooldown.
	private long lastCommit = Long.MIN_VALUE / 2;
	private Track.Gait openGait = Track.Gait.WALKING;
	private boolean openLight;

	public void anchor(double x, double z) {
		anchorX = x;
		anchorZ = z;
		anchored = true;
	}

	public boolean anchored() {
		return anchored;
	}

	public boolean phase() {
		return phase;
	}

	public double distance(double x, double z) {
		// Returns 0 until anchor has been called at least once.
		return anchored ? Math.hypot(x - anchorX, z - anchorZ) : 0;
	}

	public double anchorX() {
		return anchorX;
	}

	public double anchorZ() {
		return anchorZ;
	}

	public boolean hasOpenStep() {
		return !open.isEmpty();
	}

	public boolean overlapsRecent(TrackStore.Contact candidate) {
		for (TrackStore.Contact contact : open)
			if (overlap(contact, candidate))
				return true;
		for (List<TrackStore.Contact> previous : recent)
			for (TrackStore.Contact contact : previous)
				if (overlap(contact, candidate))
					return true;
		return false;
	}

	public List<Committed> footfall(
			long tick, double x, double y, double z, float travelYaw,
			List<TrackStore.Contact> contacts, Track.Gait gait, boolean light
	) {
		List<Committed> committed = new ArrayList<>(2);
		// Commits before adding, ignoring the cooldown, so one step never mixes gaits or light
		// flags and never exceeds Stride.MAX_CONTACTS.
		if (!open.isEmpty() && (gait != openGait || light != openLight || open.size() + contacts.size() > Stride.MAX_CONTACTS))
			committed.add(commit(tick));
		if (!contacts.isEmpty()) {
			if (open.isEmpty()) {
				openBorn = tick;
				openGait = gait;
				openLight = light;
				openFootfalls = 0;
			}
			for (TrackStore.Contact contact : contacts)
				open.add(contact.born() < 0 ? withBorn(contact, tick) : contact);
			openFootfalls++;
			lastX = x;
			lastY = y;
			lastZ = z;
			lastYaw = travelYaw;
			lastFootfall = tick;
		}
		// Phase flips and the anchor moves on every call, even when no contacts were added.
		phase = !phase;
		anchor(x, z);
		// An early commit above has just set lastCommit, so this second commit is still held back
		// by the cooldown.
		if (!open.isEmpty() && openFootfalls >= 2 && tick - lastCommit >= Stride.MIN_STEP_TICKS)
			committed.add(commit(tick));
		return committed;
	}

	public Committed idle(long tick) {
		// Returns null when nothing is open or the quiet and cooldown periods have not both
		// passed.
		return !open.isEmpty() && tick - lastFootfall >= Stride.IDLE_COMMIT_TICKS && tick - lastCommit >= Stride.MIN_STEP_TICKS ? commit(tick) : null;
	}

	public Committed flush(long tick) {
		return open.isEmpty() ? null : commit(tick);
	}

	public void discard() {
		open.clear();
		openFootfalls = 0;
	}

	private Committed commit(long tick) {
		// A snapshot, so clearing open below leaves the committed step intact.
		List<TrackStore.Contact> contacts = List.copyOf(open);
		Committed committed = new Committed(lastX, lastY, lastZ, lastYaw, openBorn, contacts, openGait, openLight);
		recent.addLast(contacts);
		while (recent.size() > 2)
			recent.removeFirst();
		open.clear();
		openFootfalls = 0;
		lastCommit = tick;
		return committed;
	}

	private static TrackStore.Contact withBorn(TrackStore.Contact contact, long born) {
		return new TrackStore.Contact(contact.x(), contact.y(), contact.z(), contact.yaw(), contact.width(), contact.length(), contact.shape(), contact.left(), born);
	}

	public static boolean overlap(TrackStore.Contact a, TrackStore.Contact b) {
		// Contacts more than half a block apart in height never overlap.
		if (Math.abs(a.y() - b.y()) > 0.5)
			return false;
		// Separating-axis test: two rectangles are disjoint when their projections on any of their
		// four edge axes do not overlap.
		double[][] axes = {axes(a)[0], axes(a)[1], axes(b)[0], axes(b)[1]};
		for (double[] axis : axes) {
			double[] projectionA = project(a, axis);
			double[] projectionB = project(b, axis);
			// Edges that only touch, within 1e-6, count as apart.
			if (projectionA[1] <= projectionB[0] + 0.000001 || projectionB[1] <= projectionA[0] + 0.000001)
				return false;
		}
		return true;
	}

	private static double[][] axes(TrackStore.Contact contact) {
		double angle = Math.toRadians(contact.yaw());
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		// The first axis points along the yaw, the second is perpendicular to it.
		return new double[][]{{cos, sin}, {-sin, cos}};
	}

	private static double[] project(TrackStore.Contact contact, double[] axis) {
		double[][] own = axes(contact);
		double center = contact.x() * axis[0] + contact.z() * axis[1];
		// Half-width runs along the first axis and half-length along the second; an unrotated 0.5
		// by 1 contact projected on (1, 0) gets radius 0.25.
		double radius = contact.width() / 2F * Math.abs(own[0][0] * axis[0] + own[0][1] * axis[1])
				+ contact.length() / 2F * Math.abs(own[1][0] * axis[0] + own[1][1] * axis[1]);
		return new double[]{center - radius, center + radius};
	}
}
