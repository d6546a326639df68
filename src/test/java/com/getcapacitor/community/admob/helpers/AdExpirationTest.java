/*
 * Checks AdExpiration against a nanosecond clock held in an AtomicLong: an ad made at 100 s is
 * expired from exactly 60 s later, not one nanosecond before, and also once the clock reads
 * earlier than at creation.
 */
package com.getcapacitor.community.admob.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

public class AdExpirationTest {
  @Test
  public void expiresAtMaxAgeAndWhenTheClockGoesBackwards() {
    AtomicLong now = new AtomicLong(TimeUnit.SECONDS.toNanos(100));
    AdExpiration expiration = new AdExpiration(60, now::get);

    now.addAndGet(TimeUnit.SECONDS.toNanos(60) - 1);
    assertFalse(expiration.isExpired());
    now.incrementAndGet();
    assertTrue(expiration.isExpired());

    now.set(TimeUnit.SECONDS.toNanos(99));
    assertTrue(expiration.isExpired());
  }
}
