// Stand-in: part of the small replacement of the maker's com.calnolio.objectbase module.
package com.calnolio.objectbase.underthehood.viewer;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.objectbase.Objectbase;

/** Read access for the observer API; acts on the objectbase of the transaction attached to this thread. */
public final class PrivilegedObjectbaseAccess {
    private PrivilegedObjectbaseAccess() {
    }

    public static IIntList getRootIds() {
        return Objectbase.current().getRootIds();
    }

    public static BeamableObject getRoot(int id) {
        return Objectbase.current().getRoot(id);
    }

    /** Field n (0-based, declaration order, superclass first) of obj. */
    public static Object getFieldValue(BeamableObject obj, int fieldId) {
        return BeamableObjectWrapper.read(obj, fieldId);
    }
}
