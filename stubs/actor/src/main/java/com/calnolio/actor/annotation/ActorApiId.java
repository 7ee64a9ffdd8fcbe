// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Identifies an actor API; read at run time (worker class ids, sub-API prefixes). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActorApiId {
    int vendorId();

    int classId();
}
