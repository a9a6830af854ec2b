package app.cydavia.ui

/** Shared orientation state of the players. */
private object PlayerOrientation {
    /** Number of open players. */
    var open = 0

    /** Previously saved orientation, or null if none is saved. */
    var previous: Int? = null
}
