package com.garvano.driver.nav.engine

/** Platform sink for spoken prompts and chimes. */
interface VoiceOut {
    fun speak(p: Prompt)
    /**
     * The flag chooses between two chimes, and the sink decides how each one sounds.
     */
    fun chime(red: Boolean)
    fun stop()
}
