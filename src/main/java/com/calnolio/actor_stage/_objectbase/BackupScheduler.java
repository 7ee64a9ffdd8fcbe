/*
 * A Vert.x verticle that puts the objectbase backup strategy into effect for as long as the
 * verticle is deployed. start installs the strategy with updateBackup as its task and this
 * verticle as its TaskScheduler; stop uninstalls it. The scheduler methods turn Vert.x timer ids
 * into TimerIdImpl and back.
 */
package com.calnolio.actor_stage._objectbase;

import com.calnolio.actor.interfaces.Logger;
import com.calnolio.actor.interfaces.TaskScheduler;
import com.calnolio.actor.objectbase.backup.BackupStrategy;
import com.calnolio.actor.timer.TimerId;
import com.calnolio.actor_stage._internal.TimerIdImpl;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.FileBasedObjectbase;

import io.vertx.core.AbstractVerticle;

/**
 * Vert.x verticle that schedules the objectbase backup tasks.
 */
@EnhancedBySuperJava
final class BackupScheduler extends AbstractVerticle implements TaskScheduler {
  private final FileBasedObjectbase objectbase;
  private final BackupStrategy backupStrategy;
  private final Logger logger;

  BackupScheduler(final FileBasedObjectbase objectbase, final BackupStrategy backupStrategy,
      final Logger logger) {
    this.objectbase = objectbase;
    this.backupStrategy = backupStrategy;
    this.logger = logger;
  }

  @Override
  public void start() {
    // Passing this gives the strategy its timers, so start must run first: vertx is set up before
    // start is called.
    backupStrategy.install(objectbase::updateBackup, this, logger);
  }

  @Override
  public void stop() {
    backupStrategy.uninstall();
  }

  @Override
  public TimerId schedulePeriodicTask(final long interval, final Runnable task) {
    // The Vert.x timer id is wrapped in TimerIdImpl so that abortScheduledTask can hand it back to
    // close.
    return new TimerIdImpl(vertx.setPeriodic(interval, id -> task.run()));
  }

  @Override
  public TimerId runAfter(final long interval, final Runnable task) {
    return new TimerIdImpl(vertx.setTimer(interval, id -> task.run()));
  }

  @Override
  public void abortScheduledTask(final TimerId timerId) {
    // Only TimerIdImpl values made by this class can be cancelled; with assertions off, any other
    // type fails at the cast with ClassCastException.
    assert timerId instanceof TimerIdImpl;
    ((TimerIdImpl) timerId).close(vertx);
  }
}
