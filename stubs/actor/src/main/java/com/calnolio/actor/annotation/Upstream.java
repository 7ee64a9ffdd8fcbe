// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks an API method for the proxy generator; no run-time meaning. */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Upstream {
}
