/*
 * Declares the local network permission string that MainActivity checks and requests.
 */
@file:JvmName("MainActivityKt")

package app.cydavia

const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK" // api 37
