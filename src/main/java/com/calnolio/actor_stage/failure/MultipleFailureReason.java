/*
 * Reason that bundles several Failure values under string keys and reports them as a server error.
 * Instances are immutable: the static of factories build the key map, and the private constructor
 * validates the result against BEAM_INFO. The BeamableObjectReader constructor and $write decode
 * and encode the single failures field as a map of string keys to beamable Failure values.
 * _getFieldValue and _setFieldValue expose that field by index, placed after the superclass's
 * fields.
 */
package com.calnolio.actor_stage.failure;

import com.calnolio.actor.async.Failure;
import com.calnolio.actor.async.Reason;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.PersistentDeeplyImmutableBeamableValue;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

@EnhancedBySuperJava
public final class MultipleFailureReason extends PersistentDeeplyImmutableBeamableValue implements Reason {
    public static final BeamInfo<MultipleFailureReason> BEAM_INFO = BeamInfo.of(MultipleFailureReason.class, 779, 5821);

    private final IMap<String, Failure> failures;
    // number of persistent fields declared by the super classes
    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentDeeplyImmutableBeamableValue._txn_staticFieldCount();

    public static MultipleFailureReason of(IMap<String, Failure> failures) {
        return new MultipleFailureReason(failures); }
    /**
     * Converts each source key with mapKey and collects the pairs into a new map, so an entry
     * keyed 7 with mapKey Object::toString ends up under "7".
     */
    public static <K> MultipleFailureReason of(Map<K, Failure> failures, Function<K, String> mapKey) {
        IMapBuilder<String, Failure> failuresInput = IMapBuilder.of();
        for (Map.Entry<K, Failure> failure : failures.entrySet()) {
            failuresInput.inject(mapKey.apply(failure.getKey()), failure.getValue()); }
        return new MultipleFailureReason(failuresInput.build()); }

    @EnhancedBySuperJava
    private MultipleFailureReason(IMap<String, Failure> failures) {
        this.failures = failures;
        BEAM_INFO.validate(this); }

    public int httpStatusCode() {
        // Server Error
        return 500; }
    /**
     * The stored map is typed here as ObjectIterable, so callers are given only iteration over its
     * entries.
     */
    public ObjectIterable<RMap.Entry<String, Failure>> failures() { return this.failures; }

    @Override public String toString() {
        // After the header, each entry adds one indented line: key "db" gives "  db: " followed by
        // the failure's toString and a newline.
        StringBuilder builder = new StringBuilder("Multiple failures:\n");
        for (RMap.Entry<String, Failure> failure : this.failures) {
            builder.append("  ").append(failure.key()).append(": ").append(failure.value()).append("\n"); }
        return builder.toString(); }

    @Override @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, not a subclass, and then compares only the failures
        // map.
        if (o == null || this.getClass() != o.getClass()) return false;
        MultipleFailureReason other = (MultipleFailureReason) o;
        return Objects.equals(this.failures, other.failures); }

    @Override @GeneratedBySuperJava
    public int hashCode() { return Objects.hash(this.failures); }

    @GeneratedBySuperJava
    public BeamId beamId() { return BEAM_INFO.beamId(); }

    @GeneratedBySuperJava
    protected MultipleFailureReason(BeamableObjectReader reader) throws IOException {
        super(reader);
        // The two element readers decode keys as strings and values as Failure, matching the
        // writers in $write in the same key-then-value order.
        this.failures = reader.position("failures")
                .readBeamable(IMap.class,
                new GenericReader[]{ValueReader::readString, failureReader -> failureReader.readBeamable(Failure.class)});
        reader.validate(this, BEAM_INFO); }

    @GeneratedBySuperJava
    protected static void $write(MultipleFailureReason reason, ValueWriter writer) throws IOException {
        writer.writeBeamable(reason.failures,
                new GenericWriter[]{(keyWriter, key) -> keyWriter.writeString((String) key),
                (failureWriter, failure) -> failureWriter.writeBeamable((Beamable) failure)}); }

    @Override @GeneratedBySuperJava
    public Object _getFieldValue(int index) {
        // Indices below SUPER_FIELD_COUNT belong to the superclass; index SUPER_FIELD_COUNT is
        // failures, and any higher index reaches the throw.
        if (index < SUPER_FIELD_COUNT) return super._getFieldValue(index);
        switch (index - SUPER_FIELD_COUNT) {
            case 0: return this.failures;
            default: break; }
        throw new IllegalStateException("Error in SuperJava Objectbase component. Unreachable code"); }

    @Override @GeneratedBySuperJava
    public void _setFieldValue(int index, Object value) {
        if (index < SUPER_FIELD_COUNT) {
            super._setFieldValue(index, value);
            return; }
        switch (index - SUPER_FIELD_COUNT) {
            // The field is final, so only superclass indices can be set; index SUPER_FIELD_COUNT
            // always throws.
            case 0: throw new IllegalStateException("can't change final field 'failures'");
            default: break; }
        throw new IllegalStateException("Error in SuperJava Objectbase component. Unreachable code"); }
}
