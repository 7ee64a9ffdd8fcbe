/*
 * Exposes objectbase content to an observer as ObjectbaseData values: the roots, the fields of an
 * object, paged list, map and set contents, and the current revision id. toObjectbaseData converts
 * each raw value. Scalars and solo wrappers become value data, and nested RObject chains are
 * unwrapped. Any other beamable object goes through wrapBeamableObject, which gives it addressable
 * data with a fresh id. Three maps under one read/write lock tie that data to its object:
 * dataByKey reuses the data for an object seen before, objectRefs points weakly back to the object
 * for later calls, and wrappers holds the wrapper used to read faceless values. Objects that were
 * garbage collected read as no longer present or as empty, and their entries are dropped on lookup
 * or in periodic sweeps.
 */
package com.calnolio.actor_stage._systemactors;

import com.calnolio.actor.api.ActorApi;
import com.calnolio.actor.api.SubApiImplementation;
import com.calnolio.actor.async.Promise;
import com.calnolio.actor.objectbase.ObjectbaseActor;
import com.calnolio.actor.objectbase.observer.api.ObjectbaseObserverApi;
import com.calnolio.actor.objectbase.observer.api.data.AbstractAddressableObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.BooleanObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ByteObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DefaultObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.DoubleObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.EnumObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.IntObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ListObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.LongObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.MapObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.NoLongerPresentObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.NullObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.ObjectbaseDataPair;
import com.calnolio.actor.objectbase.observer.api.data.PartialList;
import com.calnolio.actor.objectbase.observer.api.data.SetObjectbaseData;
import com.calnolio.actor.objectbase.observer.api.data.StringObjectbaseData;
import com.calnolio.base.collection.BCollection;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RBooleanList;
import com.calnolio.base.collection.list.RByteList;
import com.calnolio.base.collection.list.RDoubleList;
import com.calnolio.base.collection.list.RIntList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.RLongList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.solo.RBoolean;
import com.calnolio.base.collection.solo.RDouble;
import com.calnolio.base.collection.solo.RInt;
import com.calnolio.base.collection.solo.RLong;
import com.calnolio.base.collection.solo.RObject;
import com.calnolio.base.scotty.BeamableEnum;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.underthehood.viewer.BeamableObjectWrapper;
import com.calnolio.objectbase.underthehood.viewer.PrivilegedObjectbaseAccess;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generic implementation of {@link ObjectbaseObserverApi} that exposes objectbase elements as {@link ObjectbaseData}.
 */
@EnhancedBySuperJava
final public class ObjectbaseObserverApiImpl extends SubApiImplementation implements ObjectbaseObserverApi {
    /**
     * One lock guards all three maps: lookups take the read lock, and every insert or removal
     * takes the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();
    /**
     * Keys are data wrapped structures
     * Values are weak references to the objects the structures were created for
     * This is used for direct access to the content
     */
    private final HashMap<AbstractAddressableObjectbaseData, WeakReference<BeamableObject>> objectRefs;
    /**
     * Keys are data wrapped structures
     * Values are the wrappers used to resolve the structures' field data
     */
    private final HashMap<AbstractAddressableObjectbaseData, BeamableObjectWrapper> wrappers;

    /**
     * Keys are identities of BeamableObjects
     * Values are wrapped structures
     * This is used to lookup wrapped structures by their referenced objectbase data
     */
    private final HashMap<IdentityKey, AbstractAddressableObjectbaseData> dataByKey;

    /**
     * Size of dataByKey at which wrapBeamableObject next drops the entries of collected objects;
     * twice the size left after each sweep, so the sweeps cost a constant time per wrap.
     */
    private int sweepThreshold = 64;

    /**
     * Static, so data ids are unique across all instances in the JVM; incrementAndGet makes the
     * first id handed out 1.
     */
    private static final AtomicLong nextDataId = new AtomicLong(0);

    public ObjectbaseObserverApiImpl(ObjectbaseActor actor, Class<? extends ActorApi> apiRoot) {
        super(actor, apiRoot, "genericObserver");

        // The maps start empty and fill only as wrapBeamableObject hands out addressable data.
        this.objectRefs = new HashMap<>();
        this.wrappers = new HashMap<>();
        this.dataByKey = new HashMap<>();
    }

    @Override
    @NotNull
    public Promise<IMap<Integer, AbstractAddressableObjectbaseData>> getRoots() {
        // The cast holds only if every root converts through wrapBeamableObject; a root that is
        // null, a scalar or an enum would produce non-addressable data and fail the cast.
        return Promise.of(IMap.ofAll(PrivilegedObjectbaseAccess.getRootIds().mapToObject(id -> RMap.Entry.of(id,
            (AbstractAddressableObjectbaseData) toObjectbaseData(PrivilegedObjectbaseAccess.getRoot(id))))));
    }

    @Override
    @NotNull
    public Promise<ObjectbaseData> getFieldData(DefaultObjectbaseData objectbaseData, int fieldId) {
        BeamableObject obj = lookupObject(objectbaseData);
        // Data that was never registered here, or whose object was collected, yields
        // NoLongerPresentObjectbaseData instead of an error.
        if (obj == null) {
            return Promise.of(new NoLongerPresentObjectbaseData());
        }

        // Faceless values have their fields resolved through the wrapper stored for this data when
        // it was created, not read from the object itself.
        if (obj instanceof FacelessBeamableValue) {
            BeamableObjectWrapper wrapper;
            readLock.lock();
            try {
                wrapper = wrappers.get(objectbaseData);
            } finally {
                readLock.unlock();
            }
            // The field value goes back through toObjectbaseData, so a nested object is wrapped
            // and registered in turn and can be queried by a later call.
            return Promise.of(toObjectbaseData(wrapper.getFieldData(fieldId))); // get field data in relation to the given data
        }

        return Promise.of(toObjectbaseData(PrivilegedObjectbaseAccess.getFieldValue(obj, fieldId))); // get field directly from the object
    }

    @Override
    @NotNull
    public Promise<Long> getCurrentRevisionID() {
        // Reads the revision from the current objectbase and does not touch the maps or the lock.
        return Promise.of(Objectbase.current().getCurrentRevisionID());
    }

    @Override
    @NotNull
    public Promise<PartialList<ObjectbaseData>> getListData(ListObjectbaseData objectbaseData, int start, int count) {
        // The whole list is converted before paging, so the cost grows with the list size rather
        // than with count; each element object is wrapped and registered on the way.
        BCollection listData = (BCollection) lookupObject(objectbaseData);
        IList<ObjectbaseData> elements = null;

        if (listData instanceof RList) {
            elements = IList.ofAll(((RList) listData).map(this::toObjectbaseData));
        } else if (listData instanceof RBooleanList) {
            elements = IList.ofAll(((RBooleanList) listData).mapToObject(this::toObjectbaseData));
        } else if (listData instanceof RByteList) {
            elements = IList.ofAll(((RByteList) listData).mapToObject(this::toObjectbaseData));
        } else if (listData instanceof RDoubleList) {
            elements = IList.ofAll(((RDoubleList) listData).mapToObject(this::toObjectbaseData));
        } else if (listData instanceof RIntList) {
            elements = IList.ofAll(((RIntList) listData).mapToObject(this::toObjectbaseData));
        } else if (listData instanceof RLongList) {
            elements = IList.ofAll(((RLongList) listData).mapToObject(this::toObjectbaseData));
        } else if (listData != null) {
            // A collection that is not one of the six supported list types is rejected rather than
            // shown as empty.
            throw new ShouldNeverHappenException("Unkown list type");
        }

        PartialList<ObjectbaseData> partialList;
        // A missing or collected list reads as an empty page with total 0, unlike getFieldData,
        // which reports such data as no longer present.
        if (listData == null) {
            partialList = new PartialList<>(IList.of(), 0);
        } else {
            // For a list of 10 elements with start 4 and count 3, the page holds elements 4 to 6
            // and the reported total is 10, so the caller can request further pages.
            partialList = new PartialList<>(IList.ofAll(elements.skip(start).limit(count)), elements.size());
        }

        return Promise.of(partialList);
    }

    @Override
    @NotNull
    public Promise<PartialList<ObjectbaseDataPair>> getMapData(MapObjectbaseData objectbaseData, int start, int count) {
        RMap<?, ?> mapData = (RMap<?, ?>) lookupObject(objectbaseData);
        if (mapData != null) {
            // The index from mapWithIndex is the entry's position in iteration order, so each pair
            // keeps its absolute position after paging; both the key and the value are converted.
            IList<ObjectbaseDataPair> convertedEntries = IList.ofAll(mapData.mapWithIndex((idx, entry) -> new ObjectbaseDataPair(toObjectbaseData(entry.key()), toObjectbaseData(entry.value()), idx)));
            PartialList<ObjectbaseDataPair> partialList = new PartialList<>(IList.ofAll(convertedEntries.skip(start).limit(count)), convertedEntries.size());
            return Promise.of(partialList);
        } else {
            return Promise.of(new PartialList<>(IList.of(), 0));
        }
    }

    @Override
    @NotNull
    public Promise<PartialList<ObjectbaseData>> getSetData(SetObjectbaseData objectbaseData, int start, int count) {
        RSet<?> setData = (RSet<?>) lookupObject(objectbaseData);
        if (setData != null) {
            IList<ObjectbaseData> elements = IList.ofAll(setData.map(this::toObjectbaseData));
            IList<ObjectbaseData> partialElements = IList.ofAll(elements.skip(start).limit(count));
            // The total comes from the set itself, not from the page, so it matches the number of
            // converted elements.
            PartialList<ObjectbaseData> partialList = new PartialList<>(partialElements, setData.size());
            return Promise.of(partialList);
        } else {
            return Promise.of(new PartialList<>(IList.of(), 0));
        }
    }

    /**
     * Returns the live object behind the data, or null if this instance never handed out that data
     * or the weak reference was cleared.
     */
    private @Nullable BeamableObject lookupObject(AbstractAddressableObjectbaseData data) {
        BeamableObject obj = null;
        // try to look up the referenced object
        readLock.lock();
        try {
            WeakReference<BeamableObject> ref = objectRefs.get(data);
            if (ref != null) {
                obj = ref.get();
            }
        } finally {
            readLock.unlock();
        }

        // unknown or garbage collected - clean up
        if (obj == null) {
            // The write lock is taken only after the read lock is released, because a
            // ReentrantReadWriteLock cannot upgrade a held read lock and would block forever. Only
            // the wrapper entry is removed here; the stale objectRefs entry stays until the next
            // sweep.
            writeLock.lock();
            try {
                wrappers.remove(data);
            } finally {
                writeLock.unlock();
            }
        }

        return obj;
    }

    @NotNull
    private ObjectbaseData toObjectbaseData(@Nullable Object obj) {
        // The instanceof checks are first-match, so a value that fits several types takes the
        // earliest branch; the general BeamableObject branch comes last so the more specific kinds
        // win.
        if (obj == null) {
            return new NullObjectbaseData();

        } else if (obj instanceof String) {
            return new StringObjectbaseData((String) obj);

        } else if (obj instanceof Long) {
            return new LongObjectbaseData((Long) obj);

        } else if (obj instanceof RLong) {
            return new LongObjectbaseData(((RLong) obj).get());

        } else if (obj instanceof Integer) {
            return new IntObjectbaseData((Integer) obj);

        } else if (obj instanceof RInt) {
            return new IntObjectbaseData(((RInt) obj).get());

        } else if (obj instanceof Double) {
            return new DoubleObjectbaseData((Double) obj);

        } else if (obj instanceof RDouble) {
            return new DoubleObjectbaseData(((RDouble) obj).get());

        } else if (obj instanceof Boolean) {
            return new BooleanObjectbaseData((Boolean) obj);

        } else if (obj instanceof RBoolean) {
            // RBoolean exposes its state through isTrue rather than get.
            return new BooleanObjectbaseData(((RBoolean) obj).isTrue());

        } else if (obj instanceof Byte) {
            return new ByteObjectbaseData((Byte) obj);

        } else if (obj instanceof RObject) {
            // An RObject is not addressable itself: its innermost content is shown in its place.
            return unwrapToObjectbaseData((RObject<?>) obj);

        } else if (obj instanceof BeamableEnum) {
            return new EnumObjectbaseData(((BeamableEnum) obj));

        } else if (obj instanceof BeamableObject) {
            // this is some object which needs to be wrapped
            return wrapBeamableObject((BeamableObject) obj);
        }

        // Any other value type ends here, for example Float, Short or Character, none of which has
        // a branch above.
        throw new ShouldNeverHappenException("ObjectbaseObserverApiImpl.wrap(): Unsupported data "
            + "type " + obj.getClass().getName() + " encountered");
    }

    @NotNull
    private ObjectbaseData unwrapToObjectbaseData(RObject<?> rObject) {
        // Follows a chain of RObjects down to the first content that is not an RObject. Example: A
        // holds B holds "x". The first pass sees B, so current becomes B and recursions becomes 1;
        // the second pass sees "x" and returns string data. The limit also ends a cycle such as an
        // RObject holding itself, which would otherwise loop forever.
        int recursions = 0;
        RObject<?> current = rObject;
        do {
            Object content = current.get();
            if (!(content instanceof RObject)) {
                // The final content goes through the full conversion, so null content becomes
                // NullObjectbaseData.
                return toObjectbaseData(content);
            }

            current = (RObject<?>) content;

            if (++recursions >= recursionLimit) {
                throw new IllegalStateException("RObject recursion limit exceeded");
            }
        } while (true);
    }

    @NotNull
    private ObjectbaseData wrapBeamableObject(BeamableObject obj) {
        // The lookup, sweep, creation and registration all run under one write lock, so two
        // threads wrapping the same object get the same data.
        writeLock.lock();
        try {
            // The key compares by identity, so two distinct objects that are equal by equals still
            // get separate data.
            IdentityKey identityKey = new IdentityKey(obj);
            {
                // Check whether we already have a wrapped structure for the given beamable object
                AbstractAddressableObjectbaseData existingData = dataByKey.get(identityKey);
                if (existingData != null) {
                    return existingData;
                }
            }
            // Example: with a threshold of 64 and 64 entries, of which 20 belong to collected
            // objects, the sweep leaves 44 entries and sets the threshold to max(64, 88) = 88.
            if (dataByKey.size() >= sweepThreshold) {
                // A key whose object was collected never matches again, and its data reads as no
                // longer present, so the entries of collected objects are dropped.
                dataByKey.keySet().removeIf(key -> key.objectRef.get() == null);
                // The objectRefs entries whose references were cleared go too; wrappers is not
                // swept here and is trimmed only by lookupObject.
                objectRefs.values().removeIf(ref -> ref.get() == null);
                sweepThreshold = Math.max(64, 2 * dataByKey.size());
            }

            AbstractAddressableObjectbaseData data;
            BeamableObjectWrapper wrapper = null;
            // Each list, set and map kind gets a type-specific data object that the paged getters
            // later cast back; an object that matches none of these kinds gets default data.
            if (obj instanceof RList<?>) {
                data = new ListObjectbaseData((RList<?>) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RSet<?>) {
                data = new SetObjectbaseData((RSet<?>) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RByteList) {
                data = new ListObjectbaseData((RByteList) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RBooleanList) {
                data = new ListObjectbaseData((RBooleanList) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RDoubleList) {
                data = new ListObjectbaseData((RDoubleList) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RIntList) {
                data = new ListObjectbaseData((RIntList) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RLongList) {
                data = new ListObjectbaseData((RLongList) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof RMap<?, ?>) {
                data = new MapObjectbaseData((RMap<?, ?>) obj, nextDataId.incrementAndGet());
            } else if (obj instanceof BeamableObjectWrapper) {
                // An object that is already a wrapper serves as its own wrapper.
                wrapper = (BeamableObjectWrapper) obj;
                data = new DefaultObjectbaseData(nextDataId.incrementAndGet(), wrapper);
            } else if (obj instanceof FacelessBeamableValue) {
                wrapper = BeamableObjectWrapper.wrap(obj);
                data = new DefaultObjectbaseData(nextDataId.incrementAndGet(), wrapper);
            } else {
                // Plain objects keep no wrapper; getFieldData reads their fields directly with
                // PrivilegedObjectbaseAccess.getFieldValue.
                data = new DefaultObjectbaseData(obj, nextDataId.incrementAndGet());
            }

            try {
                /* If we recreate an ObjectbaseData after it got removed, reset the internal RObject reference */
                wrappers.remove(data);
                // The reference is weak, so handing out data does not keep objectbase content from
                // being garbage collected.
                objectRefs.put(data, new WeakReference<>(obj));

                // A wrapper entry exists only for the wrapper and faceless cases, which is what
                // the faceless branch in getFieldData relies on.
                if (wrapper != null) {
                    wrappers.put(data, wrapper);
                }
            } catch (ShouldNeverHappenException e) {
                throw e;
            }

            // Registered last, so the next wrap of the same object returns this data without
            // allocating a new id.
            dataByKey.put(identityKey, data);
            return data;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Keys dataByKey by object identity while holding the object only weakly. The identity hash is
     * captured at construction, so the key's hash stays the same after the object is collected,
     * and the HashMap bucket stays valid until the sweep removes the entry.
     */
    @EnhancedBySuperJava
    private final static class IdentityKey {
        private final WeakReference<BeamableObject> objectRef;
        private final int identityHash;

        private IdentityKey(BeamableObject object) {
            // identityHashCode matches the reference comparison in equals; an overridden hashCode
            // on the object could disagree with it.
            this.identityHash = System.identityHashCode(object);
            this.objectRef = new WeakReference<BeamableObject>(object);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            IdentityKey that = (IdentityKey) o;

            // Different identity hashes rule out the same object cheaply, before either weak
            // reference is dereferenced.
            if (this.identityHash != that.identityHash) {
                return false;
            }

            @Nullable BeamableObject thisObj = objectRef.get();
            @Nullable BeamableObject otherObj = that.objectRef.get();

            // Two keys are equal only when both refer to the same live instance; a lookup always
            // builds a fresh key, so the this == o shortcut above does not apply to it.
            return thisObj != null && (thisObj == otherObj);
        }

        @Override
        public int hashCode() {
            return identityHash;
        }
    }

    /**
     * Counts hops through nested RObjects: a chain of up to 10 RObjects, the outer one included,
     * unwraps, while an 11th nested RObject throws IllegalStateException.
     */
    private static final int recursionLimit = 10;
}
