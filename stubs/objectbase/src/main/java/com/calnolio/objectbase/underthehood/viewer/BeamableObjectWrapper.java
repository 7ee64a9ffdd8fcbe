// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase.underthehood.viewer;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamableObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The field values of a beamable object, captured when it is wrapped. Field n is the n-th
 * (0-based) non-static field in declaration order, superclass fields first.
 */
public final class BeamableObjectWrapper implements BeamableObject {
    private static final ClassValue<List<Field>> FIELDS = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> fields = new ArrayList<>();
            if (type.getSuperclass() != null) {
                fields.addAll(get(type.getSuperclass()));
            }
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    fields.add(f);
                }
            }
            return List.copyOf(fields);
        }
    };

    private final BeamableObject wrapped;
    private final Object[] values;

    private BeamableObjectWrapper(BeamableObject wrapped) {
        this.wrapped = wrapped;
        List<Field> fields = FIELDS.get(wrapped.getClass());
        values = new Object[fields.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = read(wrapped, fields.get(i));
        }
    }

    public static BeamableObjectWrapper wrap(BeamableObject obj) {
        return new BeamableObjectWrapper(obj);
    }

    /** The captured value of field n. */
    public Object getFieldData(int fieldId) {
        return values[fieldId];
    }

    @Override
    public BeamId beamId() {
        return wrapped.beamId();
    }

    /** The current value of field n of obj (IndexOutOfBoundsException for an unknown field). */
    static Object read(Object obj, int fieldId) {
        return read(obj, FIELDS.get(obj.getClass()).get(fieldId));
    }

    private static Object read(Object obj, Field field) {
        if (!field.trySetAccessible()) {
            throw new IllegalStateException("Field " + field + " is not accessible: open its package to "
                    + "com.calnolio.objectbase");
        }
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
