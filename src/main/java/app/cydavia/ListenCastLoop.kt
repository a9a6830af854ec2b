/*
 * Polls the server for cast commands endlessly, launching each one on the container's scope so
 * that polling resumes at once.
 */
package app.cydavia

import app.cydavia.data.Cast
import app.cydavia.data.HttpException
import app.cydavia.data.ServerConfig

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Waits for cast commands from the server and hands each one to the container. */
  internal class ListenCastLoop(
    private val container: AppContainer,
  ) {
    suspend fun run(config: ServerConfig?) {
      // No config or no server means there is nothing to listen to.
      if (config == null || !config.hasServer) return
      val cast = Cast(config)
      while (true) {
        try {
          val command = cast.waitForCommand() ?: continue
          container.scope.launch { container.takeCast(command) }
        } catch (ce: CancellationException) {
          // Rethrown so that cancelling the caller stops the loop.
          throw ce
        } catch (e: Exception) {
          // Auth-type HTTP errors back off longer than other failures.
          val retryMs = if ((e as? HttpException)?.code in 401..403) 60_000L else 5_000L
          // A 401 waits 60 seconds before retrying; a 500 waits 5.
          delay(retryMs)
        }
      }
    }
  }
