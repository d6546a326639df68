package com.garvano.driver.nav.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * The Android [VoiceOut]: speaks prompts with TextToSpeech in the prompt's language, or its English
 * words when the device has no voice for that language, and plays the two chimes as plain tones.
 * [log] keeps every line handed to the speech engine, for debugNavLog.
 */
class NavVoice(ctx: Context) : VoiceOut {
    private val said = ArrayList<String>()
    val log: List<String> get() = said

    // null until the engine binds; prompts wait in [pending] till then
    private var ready: Boolean? = null
    private val pending = ArrayList<Prompt>()
    private var locale: Locale? = null
    private val tts: TextToSpeech = TextToSpeech(ctx.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready == true) pending.forEach(::say)
        pending.clear()
    }
    // A device may refuse a ToneGenerator; then the chimes stay silent.
    private val tones by lazy { runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 90) }.getOrNull() }

    init {
        tts.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
    }

    override fun speak(p: Prompt) {
        when (ready) {
            null -> pending.add(p)
            true -> say(p)
            false -> Unit
        }
    }

    private fun say(p: Prompt) {
        val want = NavLang.ttsLocale(p.lang)
        val own = tts.isLanguageAvailable(want) >= TextToSpeech.LANG_AVAILABLE
        val (loc, text) = if (own || p.english == null) want to p.text else Locale.US to p.english
        if (loc != locale) { tts.setLanguage(loc); locale = loc }
        // A red alarm cuts in; everything else waits its turn.
        tts.speak(text, if (p.red) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, p.key)
        said.add(text)
    }

    override fun chime(red: Boolean) {
        val g = tones ?: return
        if (red) g.startTone(ToneGenerator.TONE_CDMA_HIGH_L, 700) else g.startTone(ToneGenerator.TONE_PROP_BEEP2, 250)
    }

    override fun stop() {
        pending.clear()
        tts.stop()
    }
}
