// Plain stand-in for BRouter with only the members the app calls (no real routing data), so the app's code runs here.
package btools.router

/** A track point in BRouter coordinates, with its height in metres. */
class OsmPathElement internal constructor(val iLon: Int, val iLat: Int, val elev: Double)
