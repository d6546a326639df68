package com.garvano.driver.nav.engine

/**
 * Holds prompts back while the driver is talking or on a call and hands out at most one per
 * [next]. Red alarms go first and are never held back; a prompt held longer than [maxHoldMs] is
 * dropped, since by then it no longer matches where the truck is.
 */
class PromptGate(private val maxHoldMs: Long = 20_000) {
  private class Held(val p: Prompt, var since: Long = -1)
  private val q = ArrayList<Held>()

  fun offer(p: Prompt) {
    q.removeAll { it.p.key == p.key }
    q.add(Held(p))
  }

  fun next(now: Long, talking: Boolean, onCall: Boolean): Prompt? {
    // The engine pumps right after each offer, so the first look here dates the prompt.
    q.forEach { if (it.since < 0) it.since = now }
    q.removeAll { now - it.since > maxHoldMs }
    val h = q.firstOrNull { it.p.red } ?: q.firstOrNull()?.takeUnless { talking || onCall } ?: return null
    q.remove(h)
    return h.p
  }

  fun clear() = q.clear()
}
