package com.calnolio.actor_stage._util;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.sugar.DuplicateElementException;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.lang.annotation.Annotation;

@EnhancedBySuperJava
public final class AnnotationUtil {
    private AnnotationUtil(/*static*/) {}

    /**
     * Returns a read-only set of all annotations matching the provided annotation type and being annotated on the provided class or any of its interfaces.
     * @param cls The class to check.
     * @param annotationClass The type of annotation to search for.
     */
    public static <A extends Annotation> RSet<A> findAnnotations(Class<?> cls, Class<A> annotationClass) throws DuplicateElementException {
        // Annotations are accumulated from the class itself first, then from each interface in
        // declaration order.
        WSet<A> annotations = WSet.of();
        A annotation = cls.getAnnotation(annotationClass);
        if (annotation != null) annotations.inject(annotation);
        Class<?>[] interfaces = cls.getInterfaces();
        for (Class<?> interFace : interfaces) {
            // getAnnotation never returns annotations declared on interfaces, so each interface
            // and its superinterfaces are searched recursively. Superclasses are not walked here.
            annotations.injectAll(findAnnotations(interFace, annotationClass));
        }
        return annotations;
    }
}
