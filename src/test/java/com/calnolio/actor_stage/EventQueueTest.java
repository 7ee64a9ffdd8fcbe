/*
 * Checks that an EventQueue provider found by ServiceLoader gets an actor bound to its thread once
 * a stage starts, that a second stage cannot take the same queue while the first runs, and that
 * stopping the stage frees it. The test writes a services file naming the nested provider and
 * installs a child-first loader as the thread's context loader before uiStage starts a stage.
 * callFromQueue then posts a controller call onto the queue's thread and reads back the actor
 * address, the thread name and the core count. The old context loader is restored in the finally
 * block.
 */
package com.calnolio.actor_stage;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorAddress;
import com.calnolio.base.sugar.EventQueue;
import com.calnolio.file.DirectoryPath;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ServiceLoader;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class EventQueueTest {

    /** The provider; loaded by the child-first loader below, so it sits in an unnamed module. */
    public static final class Ui implements EventQueue {
        /**
         * One static thread named "ui" serves every instance of the provider class;
         * callFromQueue's result must contain this name.
         */
        static final ExecutorService THREAD = Executors.newSingleThreadExecutor(r -> new Thread(r, "ui"));
        public String name() { return "ui"; }
        public void execute(Runnable task) { THREAD.execute(task); }
    }

    static Stage uiStage() throws IOException {
        // Each call starts a new stage with a fresh temporary log directory and a handler that
        // swallows every reported failure; keepStaticExecutionContext is chosen here.
        return Stage.of().withExceptionHandler((s, t) -> { }).createLogManager(DirectoryPath.of(Files.createTempDirectory("stage")))
                .keepStaticExecutionContext().startStage();
    }

    /** Calls the stage controller from the queue's thread, as the actor bound to it. */
    static String callFromQueue(EventQueue queue) throws Exception {
        // Completed on the queue's thread either with "address thread cores" or with the failure
        // text, so a failed call shows up in the assertion message instead of as a timeout.
        CompletableFuture<String> seen = new CompletableFuture<>();
        queue.execute(() -> {
            // Read on the queue's thread before the call, so the address is that of the actor
            // bound to that thread.
            Actor a = Actor.current();
            new ControllerTest.Ctrl().cpuCores().thenDontWait(
                    n -> seen.complete(a.actorAddress() + " " + Thread.currentThread().getName() + " " + n),
                    f -> seen.complete(f.toString()));
        });
        // Waits at most 5 seconds; a TimeoutException fails the test.
        return seen.get(5, SECONDS);
    }

    @Test
    void queueProviderFromTheClassPathGetsAnActorBoundToItsThread() throws Exception {
        String ui = Ui.class.getName();
        // ServiceLoader looks for a file under META-INF/services named after the interface, whose
        // content is the provider's binary name.
        Path dir = Files.createTempDirectory("services"), services = dir.resolve("META-INF/services/" + EventQueue.class.getName());
        Files.createDirectories(services.getParent());
        Files.writeString(services, ui);
        // The temporary directory is on this loader's URL path so the services file is visible;
        // the test's own loader is the parent.
        ClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class other than the provider is delegated to the parent as usual, so
                // EventQueue and the stage classes stay shared with the test.
                if (!name.equals(ui)) return super.loadClass(name, resolve);
                // The per-name lock and the findLoadedClass check keep the provider from being
                // defined twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    // The bytes come from the test's own class file, so this loader defines a
                    // second Ui class with its own static THREAD.
                    try (InputStream in = Ui.class.getResourceAsStream("EventQueueTest$Ui.class")) {
                        byte[] b = in.readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        Thread me = Thread.currentThread();
        ClassLoader old = me.getContextClassLoader();
        // Installed before uiStage runs, so anything the stage loads through the context loader
        // sees the services file.
        me.setContextClassLoader(loader);
        Stage st = uiStage();
        try {
            // ServiceLoader instantiates this loader's Ui; orElseThrow fails the test if no
            // provider is found.
            EventQueue queue = ServiceLoader.load(EventQueue.class, loader).findFirst().orElseThrow();
            // On an eight-core machine this is the EventQueue/ui address followed by " ui 8".
            String expected = ActorAddress.of("EventQueue", "ui") + " ui " + Runtime.getRuntime().availableProcessors();
            assertEquals(expected, callFromQueue(queue));
            // Starting a second stage while the first still runs must fail because the queue's
            // thread is already taken.
            String m = assertThrows(IllegalStateException.class, EventQueueTest::uiStage).getMessage();
            assertTrue(m.startsWith("Could not start up stage due to failure: ") && m.contains("already occupied"), m);
            st.shutdownAndWait();
            st = uiStage(); // the stopped stage let go of the queue's thread
            assertEquals(expected, callFromQueue(queue));
        } finally {
            me.setContextClassLoader(old);
            // Stops whichever stage st refers to last.
            st.shutdownAndWait();
        }
    }
}
