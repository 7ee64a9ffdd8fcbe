/*
 * Tests ReadWriteTokenDispenser, PromiseUtil.collect and AnnotationUtil.findAnnotations. Around
 * each test the static executor is swapped for one that runs tasks directly and is restored
 * afterwards. Token grants and promise callbacks therefore happen synchronously, so the tests can
 * assert right after each call.
 */
package com.calnolio.actor_stage._util;

import static org.junit.jupiter.api.Assertions.*;

import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor_stage.StaticExecutionContext;
import com.calnolio.actor_stage._util.ReadWriteTokenDispenser.LockToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UtilTest {
    // With a direct static executor, token grants and promise callbacks happen before each call returns.
    final Executor previous = StaticExecutionContext.getExecutor();
    final List<Object> got = new ArrayList<>();

    @BeforeEach
    void directExecutor() {
        StaticExecutionContext.setExecutor(Runnable::run);
    }

    @AfterEach
    void restoreExecutor() {
        StaticExecutionContext.setExecutor(previous);
    }

    @Test
    void tokensAreGrantedInArrivalOrderAndAWriterWaitsForAllReaders() {
        ReadWriteTokenDispenser dispenser = new ReadWriteTokenDispenser();
        Map<String, LockToken> tokens = new HashMap<>();
        for (String name : List.of("r1", "r2", "w", "r3")) {
            Promise<? extends LockToken> p = name.startsWith("w") ? dispenser.acquireWriteToken() : dispenser.acquireReadToken();
            // A grant records the token and the name; a failure would be added to got as the
            // failure object itself.
            p.thenDontWait(token -> { tokens.put(name, token); got.add(name); }, got::add);
        }
        // Both readers hold tokens at once, and the writer waits for both. r3 stays queued behind
        // the writer even though readers were active, so grants keep arrival order.
        assertEquals(List.of("r1", "r2"), got);
        tokens.get("r1").release();
        // Releasing the same token twice throws and grants nothing new.
        assertThrows(IllegalStateException.class, () -> tokens.get("r1").release());
        assertEquals(List.of("r1", "r2"), got);
        tokens.get("r2").release();
        assertEquals(List.of("r1", "r2", "w"), got);
        tokens.get("w").release();
        assertEquals(List.of("r1", "r2", "w", "r3"), got);
    }

    @Test
    void collectKeepsInputOrderAndFailsWithAFailedElement() {
        List<PendingPromise<String>> promises = List.of(Promise.pending(), Promise.pending());
        // Results keep input order, not completion order: b completing first produces nothing
        // until a completes.
        PromiseUtil.collect(List.of(0, 1), promises::get).thenDontWait(got::add, got::add);
        promises.get(1).ok("b");
        assertEquals(List.of(), got);
        promises.get(0).ok("a");
        assertEquals(List.of(List.of("a", "b")), got);

        Failure failure = Failure.notFound("x");
        PromiseUtil.collect(List.of("ok", "bad"), s -> s.equals("ok") ? Promise.of(s) : Promise.<String>failed(failure))
                .thenDontWait(got::add, got::add);
        // Collect fails with the failed element's failure; index 0 holds the result of the first
        // collect.
        assertEquals(failure, got.get(1));
    }

    @ActorApiId(vendorId = 900, classId = 201) interface Base { }
    @ActorApiId(vendorId = 900, classId = 202) interface Sub extends Base { }
    interface Plain { }
    @ActorApiId(vendorId = 900, classId = 203) static class Impl implements Plain, Sub { }

    static Set<Integer> classIds(Class<?> cls) {
        return StreamSupport.stream(AnnotationUtil.findAnnotations(cls, ActorApiId.class).spliterator(), false)
                .map(ActorApiId::classId).collect(Collectors.toSet());
    }

    @Test
    void findAnnotationsSearchesTheClassAndAllItsInterfaces() {
        // Impl's own annotation plus those of Sub and Sub's parent Base; Plain contributes
        // nothing.
        assertEquals(Set.of(201, 202, 203), classIds(Impl.class));
        assertEquals(Set.of(201, 202), classIds(Sub.class));
    }
}
