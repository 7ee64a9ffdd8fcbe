/*
 * Runs a whole round trip in one process. main starts a headless stage holding a CounterActor and
 * a Client, and blocks the main thread until Client.run, executed on the client actor's own
 * context, yields a report string. The stage is shut down whether or not that succeeded. The
 * client first starts observing the total, then adds 3 and 4 in sequence, and answers only once
 * its observed copy has caught up with the sum that the second add returned.
 */
package com.calnolio.actor_stage.example;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.actor.async.PendingPromise;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor_stage.PromiseUtil;
import com.calnolio.actor_stage.Stage;
import com.calnolio.file.DirectoryPath;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Starts a headless stage with a counter and a client actor, lets the client use the counter, and stops. */
public final class Main {

    /** The client: observes the counter's total, adds to it, and waits until the observed copy shows the sum. */
    static final class Client extends Actor {
        Client() {
            super(ActorAddress.of("client"), "client");
        }

        Promise<String> run() {
            CounterApi counter = CounterApi.of(CounterActor.ADDRESS);
            return counter.total().thenAwait(total -> counter.add(3).thenAwait(first -> counter.add(4)).thenAwait(sum -> {
                PendingPromise<String> seen = Promise.pending();
                Runnable check = () -> {
                    // The check runs once at once and again on every change, because the observed
                    // copy may already match or may lag behind the reply: add(4) can answer 7
                    // while the copy still shows 3.
                    if (total.get() == sum) {
                        seen.ok("add(3) then add(4) returned " + sum + "; the observed total is " + total.get());
                    }
                };
                total.onChanged(event -> check.run());
                check.run();
                return seen;
            }));
        }
    }

    public static void main(String[] args) throws Exception {
        Client client = new Client();
        Stage stage = Stage.of()
                .withExceptionHandler((s, t) -> t.printStackTrace())
                .createLogManager(DirectoryPath.of(Files.createTempDirectory("actor-stage-example")))
                .keepStaticExecutionContext()
                .withActors(new CounterActor(), client)
                .headless()
                .startStage();
        try {
            // Proxies are used from inside an actor: the call runs on the client, this thread waits for its result.
            System.out.println(PromiseUtil.block(client::postRunnable, 5, TimeUnit.SECONDS, client::run));
        } finally {
            stage.shutdownAndWait();
        }
    }
}
