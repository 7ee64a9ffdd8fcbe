// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.scotty.underthehood.Types;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/** The beam identity of a class. Creating one records id -> class, which lets Scotty find the class's agent. */
public final class BeamInfo<T> {
    private static final Map<Long, Class<?>> CLASSES = new ConcurrentHashMap<>();

    public final Type type;
    private final Class<T> beamClass;
    private final BeamId beamId;
    private final Map<String, Function<Legacy.FieldValuesAccess, ?>> legacyDefaults;

    private BeamInfo(Class<T> beamClass, int typesId, int recordId, Map<String, Function<Legacy.FieldValuesAccess, ?>> legacyDefaults) {
        this.beamClass = beamClass;
        this.beamId = BeamId.of(typesId, recordId);
        this.type = Types.of(beamClass);
        this.legacyDefaults = legacyDefaults;
        CLASSES.put(beamId.asLong(), beamClass);
    }

    public static <T> BeamInfo<T> of(Class<T> c, int typesId, int recordId) {
        return new BeamInfo<>(c, typesId, recordId, Map.of());
    }

    public static <T> BeamInfo<T> ofAbstract(Class<T> c, int typesId, int recordId) {
        return of(c, typesId, recordId);
    }

    public static <T> BeamInfo<T> ofEnum(Class<T> c, int typesId, int recordId) {
        return of(c, typesId, recordId);
    }

    public BeamId beamId() {
        return beamId;
    }

    public Class<T> beamClass() {
        return beamClass;
    }

    /** Called at the end of constructors; there is nothing to check. */
    public void validate(T obj) {
    }

    /** Declares the default of a field added later, for data that lacks it (kept; this format has no versions). */
    public Builder<T> added(String field, Function<Legacy.FieldValuesAccess, ?> legacyDefault) {
        return new Builder<>(this).added(field, legacyDefault);
    }

    static Class<?> classOf(long beamId) {
        return CLASSES.get(beamId);
    }

    @Override
    public String toString() {
        return beamClass.getName() + "@" + beamId;
    }

    public static final class Builder<T> {
        private final BeamInfo<T> base;
        private final Map<String, Function<Legacy.FieldValuesAccess, ?>> defaults;

        private Builder(BeamInfo<T> base) {
            this.base = base;
            this.defaults = new LinkedHashMap<>(base.legacyDefaults);
        }

        public Builder<T> added(String field, Function<Legacy.FieldValuesAccess, ?> legacyDefault) {
            defaults.put(field, legacyDefault);
            return this;
        }

        public BeamInfo<T> build() {
            return new BeamInfo<>(base.beamClass, (int) (base.beamId.asLong() >>> 32), (int) base.beamId.asLong(), Map.copyOf(defaults));
        }
    }
}
