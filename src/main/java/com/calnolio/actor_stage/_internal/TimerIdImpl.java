package com.calnolio.actor_stage._internal;

import com.calnolio.actor.timer.TimerId;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import io.vertx.core.Vertx;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * The timer handle may be set after construction. The state lets a close that happens before
 * initialize still cancel the timer once its handle arrives.
 */
@EnhancedBySuperJava
public final class TimerIdImpl implements TimerId {

  @NotNull
  private final AtomicReference<TimerState> state;

  private long timerHandle;

  public TimerIdImpl() {
    state = new AtomicReference<>(TimerState.UNINITIALISED);
  }

  public TimerIdImpl(long timerHandle) {
    state = new AtomicReference<>(TimerState.INITIALISED);
    this.timerHandle = timerHandle;
  }

  public void initialize(@NotNull Vertx vertx, long timerHandle) {
    // A handle of 0 means "not yet set". A second initialize fails here, so a real handle must
    // never be 0.
    Checks.checkState(this.timerHandle == 0, "The TimerId is already initialized");
    this.timerHandle = timerHandle;

    if (!state.compareAndSet(TimerState.UNINITIALISED, TimerState.INITIALISED)) {
      // if this fails, it means the timerId was closed before it was initialized. make sure we still abort it
      assert state.get() == TimerState.CLOSED;
      vertx.cancelTimer(this.timerHandle);
    }
  }

  public void close(@NotNull Vertx vertx) {
    // A close before initialize only marks CLOSED, and initialize cancels the timer later.
    // Otherwise the handle is cancelled; repeated closes cancel it again.
    if (!state.compareAndSet(TimerState.UNINITIALISED, TimerState.CLOSED)) {
      vertx.cancelTimer(timerHandle);
      state.set(TimerState.CLOSED);
    }
  }

  @EnhancedBySuperJava
  private enum TimerState {

    UNINITIALISED, INITIALISED, CLOSED
  }
}
