/*
 * A suspending predicate over server configs, built once per cast command.
 */
package app.cydavia

import app.cydavia.data.CastCommand
import app.cydavia.data.ServerConfig

/**
 * Matches when the server's profile key equals the command's profile.
 */
class CastProfileMatcher(
    private val cmd: CastCommand
) : suspend (ServerConfig?) -> Boolean {
    override suspend operator fun invoke(config: ServerConfig?): Boolean {
        // With a null config the left side is null, and that null is compared against cmd.profile.
        return config?.profileKey == cmd.profile
    }
}
