/*
 * Reruns the supplied probe whenever a network appears or its link properties change; every event
 * starts another probe and ignores the returned Job.
 */
package app.cydavia

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network

import kotlinx.coroutines.Job

class ProbeNetworkCallback(private val probe: () -> Job) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { probe() }
    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) { probe() }
}
