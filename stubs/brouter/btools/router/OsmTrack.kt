// Plain stand-in for BRouter with only the members the app calls (no real routing data), so the app's code runs here.
package btools.router

/** A routed track: its points, length in metres and total climb in metres. */
class OsmTrack internal constructor(val nodes: List<OsmPathElement>, val distance: Double, val ascend: Double)
