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

  // Vert.x numbers its timers from 0, so -1 marks a handle not yet set.
  private long timerHandle = -1;

  public TimerIdImpl() {
    state = new AtomicReference<>(TimerState.UNINITIALISED);
  }

  public TimerIdImpl(long timerHandle) {
    state = new AtomicReference<>(TimerState.INITIALISED);
    this.timerHandle = timerHandle;
  }

  public void initialize(@NotNull Vertx vertx, long timerHandle) {
    // A second initialize fails here.
    Checks.checkState(this.timerHandle == -1, "The TimerId is already initialized");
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
