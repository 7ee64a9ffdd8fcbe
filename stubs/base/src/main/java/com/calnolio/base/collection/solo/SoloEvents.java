// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.solo;

/** The events of the solos. */
final class SoloEvents {
    private SoloEvents() {
    }

    record IntEvent(RInt source, int oldRevision, int newRevision, int oldValue, int newValue) implements IntChangeEvent {
        @Override
        public IntChangeEventReplication replicate() {
            return new IntChangeEventReplication(newValue, newRevision);
        }
    }

    record LongEvent(RLong source, int oldRevision, int newRevision, long oldValue, long newValue) implements LongChangeEvent {
        @Override
        public LongChangeEventReplication replicate() {
            return new LongChangeEventReplication(newValue, newRevision);
        }
    }

    record DoubleEvent(RDouble source, int oldRevision, int newRevision, double oldValue, double newValue) implements DoubleChangeEvent {
        @Override
        public DoubleChangeEventReplication replicate() {
            return new DoubleChangeEventReplication(newValue, newRevision);
        }
    }

    record BooleanEvent(RBoolean source, int oldRevision, int newRevision, boolean oldValue, boolean newValue) implements BooleanChangeEvent {
        @Override
        public BooleanChangeEventReplication replicate() {
            return new BooleanChangeEventReplication(newValue, newRevision);
        }
    }

    record ObjectEvent<T>(RObject<T> source, int oldRevision, int newRevision, T oldValue, T newValue) implements ObjectChangeEvent<T> {
        @Override
        public ObjectChangeEventReplication<T> replicate() {
            return new ObjectChangeEventReplication<>(newValue, newRevision);
        }
    }

    record OptionalEvent<T>(ROptional<T> source, int oldRevision, int newRevision, T oldValue, T newValue) implements OptionalChangeEvent<T> {
        @Override
        public OptionalChangeEventReplication<T> replicate() {
            return new OptionalChangeEventReplication<>(newValue, newRevision);
        }
    }
}
