/*
 * Pair of grid indices, their overlap area and the sorted track ids.
 */
package dev.selmetra.common;

record Candidate(int a, int b, double area, long low, long high) {
}
