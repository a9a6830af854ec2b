package app.cydavia.data

import org.junit.Assert.assertEquals
import org.junit.Test

/** B4: the library reads Radarr's movie resource under Radarr's own key names. */
class LibraryTest : AppTest() {
    @Test fun radarrTrailerId() = test {
        reply("GET /radarr/api/v3/movie", """[{"id":1,"title":"Film","hasFile":true,"youTubeTrailerId":"aB3dE5fG7hJ"}]""")
        assertEquals("aB3dE5fG7hJ", Library(cfg.copy(radarr = true)).movies().single().trailer)
    }
}
