package app.cydavia.audio

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import app.cydavia.CinxApp

/** Media session over the app-wide audiobook player, so playback goes on in the background. */
class BookService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, (application as CinxApp).container.books.player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.release()
        session = null
        super.onDestroy()
    }
}
