// Plain stand-in for BRouter with only the members the app calls (no real routing data), so the app's code runs here.
package btools.router

/** A waypoint in BRouter coordinates: ilon = (lon + 180) * 1e6, ilat = (lat + 90) * 1e6. */
class OsmNodeNamed {
    var ilon: Int = 0
    var ilat: Int = 0
    var name: String? = null
}
