/*
 * Integer grid cell coordinates used to bucket track bounds spatially.
 */
package dev.selmetra.common;

record Cell(long x, long z) {
}
