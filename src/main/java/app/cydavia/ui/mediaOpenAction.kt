package app.cydavia.ui

import app.cydavia.data.Media

/** Oeffnet das Medium eines Posters ueber seinen Schluessel. */
private fun mediaOpenAction(onOpen: (String) -> Unit, m: Media): () -> Unit = { onOpen(m.key) }
