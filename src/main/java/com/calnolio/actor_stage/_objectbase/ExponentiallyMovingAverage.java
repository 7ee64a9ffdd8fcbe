/*
 * Keeps the last value it was given and an exponentially smoothed average of every value so far.
 * The first value sets the average directly, and each later value moves the average toward itself
 * by the fraction alpha.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.objectbase.Average;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class ExponentiallyMovingAverage implements Average {
  private final double alpha;

  private boolean awaitingFirstValue = true;
  private Long currentValue = 0L;
  private Double average = 0.0;

  public ExponentiallyMovingAverage(final Double smoothingFactor) {
    alpha = smoothingFactor;
  }

  @NotNull
  @Override
  public Long getCurrentValue() {
    return currentValue;
  }

  @NotNull
  @Override
  public Double getAverage() {
    return average;
  }

  @Override
  public synchronized void set(@NotNull final Long newValue) {
    // Seeding with the first value keeps the starting 0.0 out of the average; without it, a first
    // value of 50 would give 15 instead of 50.
    if (awaitingFirstValue) {
      this.currentValue = newValue;
      this.average = newValue.doubleValue();
      this.awaitingFirstValue = false;
    } else {
      this.currentValue = newValue;
      updateAverage();
    }
  }

  private void updateAverage() {
    // For example, with alpha 0.3, average 10 and new value 20, the new average is 10 + 0.3 × 10 =
    // 13.
    this.average = average + (alpha * (currentValue - average));
  }
}
