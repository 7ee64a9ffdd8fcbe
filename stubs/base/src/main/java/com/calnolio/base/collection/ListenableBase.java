// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection;

import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.WBoolean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** Shared part of every collection: revision, change listeners (copy-on-write) and hasListenersAsSolo. */
public abstract class ListenableBase<C> implements RCollection {
    /** The revision a local change passes: the next one. An applied event passes its source's revision instead. */
    protected static final int LOCAL = -1;
    private final List<Consumer<? super C>> listeners = new CopyOnWriteArrayList<>();
    private int revision;
    private WBoolean listening;

    @Override
    public int revision() {
        return revision;
    }

    @Override
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    @Override
    public RBoolean hasListenersAsSolo() {
        if (listening == null) {
            listening = WBoolean.of(hasListeners());
        }
        return listening;
    }

    protected final void listen(Consumer<? super C> listener) {
        listeners.add(listener);
        if (listening != null) {
            listening.set(true);
        }
    }

    /** Removes the listener by identity. */
    protected final void unlisten(Consumer<? super C> listener) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == listener) {
                listeners.remove(i);
                break;
            }
        }
        if (listening != null) {
            listening.set(hasListeners());
        }
    }

    /** Records an effective change (the next revision, or the applied event's) and fires the event it makes. */
    protected final void changed(int newRevision, EventMaker<C> maker) {
        int old = revision;
        revision = newRevision == LOCAL ? old + 1 : newRevision;
        if (!listeners.isEmpty()) {
            C event = maker.make(old, revision);
            for (Consumer<? super C> listener : listeners) {
                listener.accept(event);
            }
        }
    }

    /** An applied event that changed nothing still takes its source's revision. */
    protected final void catchUp(int newRevision) {
        if (newRevision != LOCAL) {
            revision = newRevision;
        }
    }

    @FunctionalInterface
    protected interface EventMaker<C> {
        C make(int oldRevision, int newRevision);
    }
}
