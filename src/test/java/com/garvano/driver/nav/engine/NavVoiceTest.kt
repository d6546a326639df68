/*
 * Checks NavVoice against Robolectric's TextToSpeech shadow. A prompt spoken before the engine is
 * initialised is held. After init in US English, it is spoken by its English text, because Russian
 * is not available yet. Once ru-RU is registered, the next Russian prompt switches the locale and
 * is spoken in its own words.
 */
package com.garvano.driver.nav.engine

import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NavVoiceTest {
  @Test
  fun speaksThePromptsLanguageElseItsEnglishWords() {
    val voice = NavVoice(RuntimeEnvironment.getApplication())
    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    voice.speak(Prompt("Поверните налево", "ru", "turn", "s1:now", english = "Turn left."))
    // nothing is said before the speech engine is up
    assertTrue(voice.log.isEmpty())
    tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    assertEquals(Locale.US, tts.currentLanguage)
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ru-RU"))
    voice.speak(Prompt("Поверните направо", "ru", "turn", "s2:now", english = "Turn right."))
    assertEquals(Locale.forLanguageTag("ru-RU"), tts.currentLanguage)
    assertEquals(listOf("Turn left.", "Поверните направо"), voice.log)
    // The log must match what the speech engine was actually given.
    assertEquals(voice.log, tts.spokenTextList)
  }
}
