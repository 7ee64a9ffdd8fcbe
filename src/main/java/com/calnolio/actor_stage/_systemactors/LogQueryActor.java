/*
 * Serves log-record queries as an actor by handing each request to a LogQueryExecutor and
 * returning the result in a promise that is already settled. The list queries collect the
 * executor's results into an IList. A lookup by id resolves to the record, or fails as not found.
 * loadOperations registers each API method under an operation id. It reads that method's arguments
 * from the incoming reader and writes its return value, so remote calls reach these methods.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.systemactors.log.LogQueryApi;
import com.calnolio.actor.underthehood.ActorApiContext;
import com.calnolio.actor.underthehood.CallResult;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.log.LogQueryExecutor;
import com.calnolio.log.SourceSystemID;
import com.calnolio.log.query.Query;
import com.calnolio.log.records.LogRecord;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class LogQueryActor extends Actor implements LogQueryApi {

  /**
   * Every query method runs its query through this executor; the actor keeps no other state.
   */
  private final LogQueryExecutor executor;

  public LogQueryActor(ActorAddress address, @NotNull LogQueryExecutor executor) {
    super(address, "LogQueryActor");
    this.executor = executor;
  }

  @Override
  public Promise<RList<LogRecord>> findBySourceSystemID(SourceSystemID sourceSystemID) {
    return promiseOk(IList.ofAll(executor.findBySourceSystemID(sourceSystemID)));
  }

  @Override
  public Promise<RList<LogRecord>> findAll() {
    return promiseOk(IList.ofAll(executor.findAll()));
  }

  @Override
  public Promise<LogRecord> findByLogRecordID(Uuid id) {
    // A present record becomes a settled promise. An absent one becomes a failed promise whose
    // message carries the requested id.
    return executor.findByID(id)
        .map(this::promiseOk)
        .orElseGet(
            () -> promiseFailed(Failure.notFound("No LogRecord with the id: " + id.toString())));
  }

  @Override
  public Promise<RList<LogRecord>> findByQuery(Query query) {
    return promiseOk(IList.ofAll(executor.query(query)));
  }

  /**
   * Each operation id here must equal the one the LogQueryApi proxy sends for that method.
   */
  @GeneratedBySuperJava
  protected Promise<?> loadOperations(ActorApiContext context) {
    // Collects the promise that each injectOperation returns, so the actor can wait until every
    // operation is registered.
    IListBuilder<Promise<Void>> opInits = IListBuilder.of();
    // List results are written as one Beamable, and the nested writer writes each element as a
    // Beamable in turn.
    opInits.inject(context.injectOperation("779,4893/1", args-> CallResult.of(this.findBySourceSystemID((SourceSystemID)args.readBeamable(SourceSystemID.class)), (ret, writer) -> writer.writeBeamable((Beamable)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
    opInits.inject(context.injectOperation("779,4893/2", args-> CallResult.of(this.findAll(), (ret, writer) -> writer.writeBeamable((Beamable)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
    // A single LogRecord is returned here, so it is written directly with no element writer.
    opInits.inject(context.injectOperation("779,4893/3", args-> CallResult.of(this.findByLogRecordID((Uuid)args.readBeamable(Uuid.class)), (ret, writer) -> writer.writeBeamable((LogRecord)ret))));
    opInits.inject(context.injectOperation("779,4893/4", args-> CallResult.of(this.findByQuery((Query)args.readBeamable(Query.class)), (ret, writer) -> writer.writeBeamable((Beamable)ret, (w, e) -> w.writeBeamable((Beamable)e)))));
    // The returned promise settles only after all four registration promises have been combined.
    return promiseOfAll(opInits.build());
  }
}
