/*
 * Ids start at 1 and are never reused, and entries are never removed.
 */
package app.cydavia.ui

/**
 * Registry handing out small increasing `Int` ids for [ReqTarget]s, so a
 * target can be passed around by id and looked up again later.
 */
object RequestTargets {
    private val map = mutableMapOf<Int, ReqTarget>()
    private var next = 1
    /**
     * Both methods lock the object, so concurrent puts never share an id.
     */
    @Synchronized
    fun put(t: ReqTarget): Int {
        val id = next++
        map[id] = t
        return id
    }
    @Synchronized
    fun get(id: Int): ReqTarget? = map[id]
}
