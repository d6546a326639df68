package com.garvano.driver.nav.engine

/**
 * Off-route hysteresis. Going off takes [needFixes] fixes in a row while moving, each farther from
 * the route than the corridor (wider with poor accuracy) or heading well away from the route's
 * direction; coming back takes two fixes well inside the corridor. Standing still only drifts, so
 * those fixes neither count toward going off nor clear the count.
 */
class OffRouteGate(private val needFixes: Int = 3) {
  var off = false
    private set
  private var bad = 0
  private var good = 0

  fun reset() { off = false; bad = 0; good = 0 }

  /**
   * [moving] is NavEngine's speed test (above 1.6 m/s); [brgDiff] is the course difference to the
   * route, null when unknown. True only on the fix that turns the gate off route.
   */
  fun step(snapDistM: Double, accM: Double?, brgDiff: Double?, moving: Boolean): Boolean {
    val corridor = maxOf(40.0, 1.5 * (accM ?: 10.0))
    val away = snapDistM > corridor || (brgDiff != null && brgDiff > 120 && snapDistM > 20)
    if (off) {
      if (!away && snapDistM < corridor / 2) { if (++good >= 2) { off = false; bad = 0 } } else good = 0
      return false
    }
    if (!away) bad = 0 else if (moving) bad++
    if (bad < needFixes) return false
    off = true; good = 0
    return true
  }
}
