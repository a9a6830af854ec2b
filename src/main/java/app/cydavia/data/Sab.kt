/*
 * Builds SABnzbd API URLs under the configured base and fetches them through Net.get with the
 * server's auth. The queue and history replies are decoded from JSON, while the control actions
 * ignore the response.
 */
package app.cydavia.data

/**
 * SABnzbd API (downloader), reached under the server's /sab path.
 */
class Sab(private val cfg: ServerConfig) {

    /**
     * extra is appended verbatim, so it must begin with &; for example, history(15) yields
     * .../sab/api?mode=history&output=json&limit=15.
     */
    private fun url(mode: String, extra: String = "") =
        "${cfg.base}/sab/api?mode=$mode&output=json$extra"

    private suspend fun call(url: String) = Net.get(url, cfg.auth)

    suspend fun queue(): SabQueue =
        Net.json.decodeFromString(SabQueueResponse.serializer(), call(url("queue"))).queue

    /**
     * The limit is passed to the server, and only the history's slot list is returned.
     */
    suspend fun history(limit: Int = 15): List<SabHistorySlot> =
        Net.json.decodeFromString(SabHistoryResponse.serializer(), call(url("history", "&limit=$limit")))
            .history.slots

    /** Pause/resume the whole queue. */
    suspend fun pauseAll() { call(url("pause")) }
    suspend fun resumeAll() { call(url("resume")) }

    // Per-item pause/resume via the queue mode.
    suspend fun pause(id: String) { call(url("queue", "&name=pause&value=${enc(id)}")) }
    suspend fun resume(id: String) { call(url("queue", "&name=resume&value=${enc(id)}")) }
    suspend fun delete(id: String) {
        // del_files=1 also removes the item's files, not just the queue entry.
        call(url("queue", "&name=delete&value=${enc(id)}&del_files=1"))
    }
}
