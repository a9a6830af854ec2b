/*
 * Creates the AppContainer at startup and acts as Coil's singleton image loader factory. The
 * loader's OkHttp client, copied from Net.client, reads the container's config on every request,
 * so it relies on onCreate having already set container.
 */
package app.cydavia

import android.app.Application
import android.content.Context

import app.cydavia.data.Net

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade

/**
 * Application root — owns the service graph and wires Coil to the active server.
 */
class CinxApp : Application(), SingletonImageLoader.Factory {

    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // Artwork requests on our server automatically carry the active user's
        // credentials, read live so a server/user switch needs no rebuild.
        val client = Net.client.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                // The config is read per request instead of being captured, so each load follows
                // the current server and user.
                val config = container.config.value
                // The request goes out unchanged when there is no config, no server is set, or the
                // URL is not owned by the server.
                if (config == null || !config.hasServer || !config.owns(request.url.toString())) {
                    return@addInterceptor chain.proceed(request)
                }
                val authed = request.newBuilder().apply {
                    // header() replaces headers of the same name already on the request.
                    config.auth.forEach { (name, value) -> header(name, value) }
                }.build()
                chain.proceed(authed)
            }
            .build()

        return ImageLoader.Builder(context)
            .components {
                add(OkHttpNetworkFetcherFactory(callFactory = { client }), Uri::class)
            }
            .crossfade(true)
            .build()
    }
}
