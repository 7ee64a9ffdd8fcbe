/*
 * The stage-side implementation of the actor runtime's hooks. It builds actor and worker proxy
 * contexts, reports the current actor through ExecutionContext, and runs code outside any actor on
 * a static execution context. That context hands each runnable to the StaticExecutionContext
 * executor. Any exception it reports is logged as a defect and then passed to
 * StaticExecutionContext's exception handler.
 */
package com.calnolio.actor_stage._internal;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor._stageintegration.ActorAccess;
import com.calnolio.actor._stageintegration.ProxyContext;
import com.calnolio.actor._stageintegration.RunContext;
import com.calnolio.actor._stageintegration.StageAccess;
import com.calnolio.actor._stageintegration.Tracer;
import com.calnolio.actor.underthehood.ClassId;
import com.calnolio.actor.worker.WorkerConfiguration;
import com.calnolio.actor_stage.StaticExecutionContext;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.log.ActorLog;
import com.calnolio.log.LogType;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class StageAccessImpl implements StageAccess {

  /**
   * Shared by all instances; the scheduling lambda ignores its context argument and simply submits
   * the runnable to the executor.
   */
  private static final ExecutionContext staticContext =
      new ExecutionContext(null, StaticExecutionContext.class.getSimpleName(),
          (context, runnable) -> StaticExecutionContext.getExecutor().execute(runnable),
          StageAccessImpl::handleException);

  @Override
  @NotNull
  public ProxyContext createProxy(@NotNull ActorAddress address) {
    return new ProxyContextImpl(address);
  }

  @Override
  @NotNull
  public ProxyContext createWorkerProxy(@NotNull ClassId workerId, @NotNull WorkerConfiguration configuration) {
    return new WorkerProxyContextImpl(workerId, configuration);
  }

  @Override
  public Uuid logBug(Throwable throwable) {
    // Delegates to the current actor's context, so it depends on an actor being attached, unlike
    // staticLogException.
    return ActorAccess.context(currentActor()).logBug(throwable);
  }

  @Override
  public Actor currentActor() {
    return ExecutionContext.currentActor();
  }

  @Override
  public boolean isActorAttached() {
    return ExecutionContext.isActorAttached();
  }

  @Override
  public void staticSchedule(@NotNull Runnable runnable) {
    staticContext.schedule(RunContext.NONE, runnable);
  }

  @Override
  @NotNull
  public Uuid staticLogException(@NotNull Throwable throwable) {
    return logException(throwable);
  }

  private static Uuid logException(@NotNull Throwable throwable) {
    ActorLog logger = StaticExecutionContext.getLogger();
    // The throwable is enhanced before logging so the logged trace carries the tracer's additions;
    // the returned id identifies the log entry.
    Tracer.enhanceThrowable(throwable);
    return logger.getLog(LogType.DEFECT).red(throwable.getMessage(), throwable);
  }

  private static void handleException(@NotNull Throwable throwable) {
    // Logging comes first, so the defect is recorded even if the handler throws.
    logException(throwable);
    StaticExecutionContext.getExceptionHandler().accept(throwable);
  }
}
