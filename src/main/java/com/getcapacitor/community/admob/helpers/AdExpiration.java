package com.getcapacitor.community.admob.helpers;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

public final class AdExpiration {
  private final LongSupplier clock;
  private final long loadedAt;
  private final long maxAge;

  /**
   * Mark an ad to expire after {@code maxAgeSeconds}.
   * @param maxAgeSeconds max age in seconds until the ad is considered expired
   */
  public AdExpiration(long maxAgeSeconds) {
    // Elapsed realtime is monotonic and keeps counting through deep sleep, so wall-clock changes
    // never shift expiry.
    this(maxAgeSeconds, SystemClock::elapsedRealtimeNanos);
  }

  public AdExpiration(long maxAgeSeconds, LongSupplier clock) {
    this.clock = clock;
    // Age counts from construction, so create this only once the ad has loaded.
    this.loadedAt = clock.getAsLong();
    this.maxAge = TimeUnit.SECONDS.toNanos(maxAgeSeconds);
  }

  /**
   * Check if the ad is expired. An ad is expired when the current time is greater than or equal to
   * the max - i.e: the max expiry time is exclusive: an ad that was loaded one second ago and has
   * a max age of one second is expired.
   */
  public boolean isExpired() {
    final long age = clock.getAsLong() - loadedAt;

    // a negative age counts as expired
    return (age < 0) ? true : (age >= maxAge);
  }
}
