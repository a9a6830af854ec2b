/*
 * An IOException subclass that carries an integer code with its message, so handlers that catch
 * IOException also receive it.
 */
package app.cydavia.data

import java.io.IOException

class HttpException(val code: Int, message: String) : IOException(message)
