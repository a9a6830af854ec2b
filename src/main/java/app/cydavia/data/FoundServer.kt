/*
 * Plain value record of a server's URL, IP, version string and a tailscale value that may be null.
 */
package app.cydavia.data

data class FoundServer(val url: String, val ip: String, val version: String, val tailscale: String?)
