// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase;

import com.calnolio.base.collection.ListenableBase;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.io.particle.RParticleTunnel;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.Scotty;
import com.calnolio.base.scotty.TransporterSettings;
import com.calnolio.objectbase.txn.ManagedTxn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * An in-memory objectbase: live roots by int key plus the committed state (revision and each root
 * beamed with Scotty). A fair gate serializes transactions: a write takes all permits, a read one,
 * so reads wait while a write is open (single version). Commit re-beams all roots; abort gives every
 * root whose beamed form differs from the committed one its committed values back, in place (see restore).
 */
public class Objectbase {
    private static final int GATE = 1 << 20;
    private static final int MAGIC = 0x0B7EBA5E;

    private final Semaphore gate = new Semaphore(GATE, true);
    private final Map<Integer, BeamableObject> roots = new ConcurrentSkipListMap<>();
    private final ObjectbaseStatistics statistics;
    private volatile State committed;
    private volatile boolean released;

    Objectbase(State state, ObjectbaseStatistics statistics) throws ObjectbaseException {
        this.statistics = statistics;
        this.committed = state;
        for (Map.Entry<Integer, byte[]> e : state.roots.entrySet()) {
            roots.put(e.getKey(), materialize(e.getValue()));
        }
    }

    /** The objectbase of the transaction attached to this thread. */
    public static Objectbase current() {
        return ManagedTxn.current().objectbase();
    }

    public long getCurrentRevisionID() {
        return committed.revision;
    }

    /** The live root, or null. */
    public BeamableObject getRoot(int key) {
        return roots.get(key);
    }

    /** The root keys, ascending. */
    public IIntList getRootIds() {
        return IIntList.of(roots.keySet().stream().mapToInt(Integer::intValue).toArray());
    }

    /** Adds or replaces a root; only inside a write transaction of this objectbase. */
    public void addRoot(int key, BeamableObject root) {
        ManagedTxn txn = ManagedTxn.isTransactionAttached() ? ManagedTxn.current() : null;
        if (txn == null || !txn.isWrite() || txn.objectbase() != this) {
            throw new IllegalStateException("addRoot needs a write transaction of this objectbase");
        }
        roots.put(key, root);
    }

    /** Runs body in a write transaction on this thread: committed when it returns, aborted if it throws. */
    public void executeWrite(String name, Runnable body) throws ObjectbaseException, InterruptedException {
        ManagedTxn txn = beginWrite(name);
        txn.attach();
        try {
            body.run();
        } catch (RuntimeException | Error e) {
            txn.abort();
            throw e;
        } finally {
            txn.detach();
        }
        txn.commit();
    }

    /** Starts a write; blocks until every other transaction has ended. */
    public ManagedTxn beginWrite(String name) throws ObjectbaseException, InterruptedException {
        return begin(name, true);
    }

    /** Starts a read; blocks while a write is open. */
    public ManagedTxn beginRead(String name) throws ObjectbaseException, InterruptedException {
        return begin(name, false);
    }

    /** Writes the last committed state (revision and all roots) into the tunnel. */
    public void beam(WParticleTunnel tunnel) throws ObjectbaseException, InterruptedException {
        try {
            byte[] bytes = committed.encode();
            tunnel.write(bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ObjectbaseException("Beaming the objectbase failed", e);
        }
    }

    /**
     * Ends the objectbase: with waitForTransactions, waits (up to a minute) until running
     * transactions have ended. Later transactions fail.
     */
    public void release(boolean waitForTransactions) throws ObjectbaseException, IOException {
        boolean acquired = false;
        try {
            acquired = waitForTransactions && gate.tryAcquire(GATE, 1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            released = true;
            if (acquired) {
                gate.release(GATE);
            }
        }
        close();
    }

    public void modifyStatistics(Consumer<ObjectbaseStatistics> action) {
        synchronized (statistics) {
            action.accept(statistics);
        }
    }

    public <R> R readStatistics(Function<ObjectbaseStatistics, R> query) {
        synchronized (statistics) {
            return query.apply(statistics);
        }
    }

    /** Makes a new committed state durable before it is published. */
    void persist(State state) throws IOException {
    }

    /** Frees what release holds. */
    void close() throws IOException {
    }

    State committedState() {
        return committed;
    }

    private ManagedTxn begin(String name, boolean write) throws ObjectbaseException, InterruptedException {
        TransactionDetails details = new TransactionDetails(name, write);
        statistics.pending(details, true);
        try {
            gate.acquire(write ? GATE : 1);
        } finally {
            statistics.pending(details, false);
        }
        if (released) {
            gate.release(write ? GATE : 1);
            throw new ObjectbaseException("The objectbase has been released");
        }
        statistics.started(details);
        return new Txn(details, write ? committed.revision + 1 : committed.revision);
    }

    private final class Txn extends ManagedTxn {
        private final TransactionDetails details;

        Txn(TransactionDetails details, long revisionId) {
            super(Objectbase.this, details.isWrite(), revisionId);
            this.details = details;
        }

        @Override
        protected void doCommit() throws ObjectbaseException {
            if (!isWrite()) {
                return;
            }
            if (released) {
                doAbort();
                throw new ObjectbaseException("The objectbase has been released");
            }
            try {
                Map<Integer, byte[]> beamed = new TreeMap<>();
                for (Map.Entry<Integer, BeamableObject> e : roots.entrySet()) {
                    beamed.put(e.getKey(), beam(e.getValue()));
                }
                State next = new State(revisionId(), beamed);
                persist(next);
                committed = next;
            } catch (IOException | RuntimeException e) {
                doAbort();
                throw new ObjectbaseException("Commit of '" + details.name() + "' failed", e);
            }
        }

        @Override
        protected void doAbort() throws ObjectbaseException {
            if (!isWrite()) {
                return;
            }
            State state = committed;
            roots.keySet().removeIf(key -> !state.roots.containsKey(key));
            for (Map.Entry<Integer, byte[]> e : state.roots.entrySet()) {
                BeamableObject live = roots.get(e.getKey());
                if (live == null || !Arrays.equals(beamOrNull(live), e.getValue())) {
                    roots.put(e.getKey(), (BeamableObject) restore(live, materialize(e.getValue())));
                }
            }
        }

        @Override
        protected void finish(boolean committed) {
            gate.release(isWrite() ? GATE : 1);
            statistics.ended(details, committed && isWrite());
        }
    }

    static byte[] beam(BeamableObject root) {
        return Scotty.beam(TransporterSettings.Version.V9, TransporterSettings.Encoding.BINARY, root);
    }

    private static byte[] beamOrNull(BeamableObject root) {
        try {
            return beam(root);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Gives live the field values of copy (a fresh materialisation of live's committed form) and returns live, so the
     * objects that listeners are attached to stay in place: fields of beamable objects and of writable collections
     * (below ListenableBase, so their listeners stay) are restored recursively. Returns copy where live is null, of
     * another class, an immutable or plain value, or has a field this module cannot access.
     */
    private static Object restore(Object live, Object copy) throws ObjectbaseException {
        if (live == null || copy == null || live.getClass() != copy.getClass()
                || !(live instanceof BeamableObject || live instanceof ListenableBase && !(live instanceof Beamable))) {
            return copy;
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = live.getClass(); c != ListenableBase.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    if (!f.trySetAccessible()) {
                        return copy;
                    }
                    fields.add(f);
                }
            }
        }
        try {
            for (Field f : fields) {
                f.set(live, restore(f.get(live), f.get(copy)));
            }
        } catch (IllegalAccessException e) {
            throw new ObjectbaseException("Restoring a root failed", e);
        }
        return live;
    }

    static BeamableObject materialize(byte[] bytes) throws ObjectbaseException {
        try {
            return Scotty.materialize(bytes, BeamableObject.class);
        } catch (IOException | RuntimeException e) {
            throw new ObjectbaseException("Materializing a root failed", e);
        }
    }

    /** A committed state: revision and the beamed roots. Encoded as magic, revision, count, (key, length, bytes)*. */
    static final class State {
        final long revision;
        final Map<Integer, byte[]> roots;

        State(long revision, Map<Integer, byte[]> roots) {
            this.revision = revision;
            this.roots = Collections.unmodifiableMap(roots);
        }

        byte[] encode() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeLong(revision);
            out.writeInt(roots.size());
            for (Map.Entry<Integer, byte[]> e : roots.entrySet()) {
                out.writeInt(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
            out.flush();
            return bytes.toByteArray();
        }

        static State decode(InputStream in) throws IOException {
            DataInputStream data = new DataInputStream(in);
            if (data.readInt() != MAGIC) {
                throw new IOException("Not an objectbase image");
            }
            long revision = data.readLong();
            Map<Integer, byte[]> roots = new TreeMap<>();
            for (int n = data.readInt(); n > 0; n--) {
                int key = data.readInt();
                byte[] root = new byte[data.readInt()];
                data.readFully(root);
                roots.put(key, root);
            }
            return new State(revision, roots);
        }

        /** Reads exactly one image from the tunnel. */
        static State decode(RParticleTunnel tunnel) throws IOException {
            return decode(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    int n = tunnel.read(one, 0, 1);
                    return n <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    return tunnel.read(b, off, len);
                }
            });
        }
    }
}
