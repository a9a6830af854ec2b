/*
 * Gates a server config on a flag.
 */
package app.cydavia

import app.cydavia.data.ServerConfig

/** Passes the config through only while the cast-enabled flag is true. */
  internal class CastFilter {
    /**
     * A false flag gives null; a true flag returns config as given.
     */
    operator fun invoke(
      enableCast: Boolean,
      config: ServerConfig?,
    ): ServerConfig? = config.takeIf { enableCast }
  }
