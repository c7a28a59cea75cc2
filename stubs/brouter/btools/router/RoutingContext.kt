// Plain stand-in for BRouter with only the members the app calls (no real routing data), so the app's code runs here.
package btools.router

class RoutingContext {
    /** Path of the routing profile file. */
    var localFunction: String? = null
}
