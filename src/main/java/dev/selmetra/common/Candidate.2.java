package dev.selmetra.common;

/**
 * One step's hit in a query: squared distance and id of its nearest in-range contact, and how many
 * of its contacts are in range.
 */
record Candidate(TrackStore.Step step, double distance, long nearestId, int count) {}
