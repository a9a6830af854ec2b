package app.cydavia.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import app.cydavia.data.Media

/** Die Marken eines Posters: auf Wunsch die Art des Mediums, dazu immer die Gesehen-Markierung. */
private fun posterBadges(kindTag: Boolean, m: Media): @Composable BoxScope.() -> Unit = {
    if (kindTag) KindTag(this, m.kind)
    WatchedMark(this, m)
}
