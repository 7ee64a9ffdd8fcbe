// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.collection.iterate;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** Iterable with lazy views (map, filter, skip, limit, mapWithIndex) that iterate the source again each time. */
@FunctionalInterface
public interface ObjectIterable<E> extends Iterable<E> {
    @Override
    ObjectIterator<E> iterator();

    @SafeVarargs
    static <E> ObjectIterable<E> of(E... elements) {
        return () -> ObjectIterator.of(Arrays.asList(elements).iterator());
    }

    default <R> ObjectIterable<R> map(Function<? super E, ? extends R> function) {
        return () -> ObjectIterator.of(stream().map(function).iterator());
    }

    default ObjectIterable<E> filter(Predicate<? super E> predicate) {
        return () -> ObjectIterator.of(stream().filter(predicate).iterator());
    }

    default ObjectIterable<E> skip(int count) {
        return () -> ObjectIterator.of(stream().skip(count).iterator());
    }

    default ObjectIterable<E> limit(int count) {
        return () -> ObjectIterator.of(stream().limit(count).iterator());
    }

    default <R> ObjectIterable<R> mapWithIndex(IndexedFunction<? super E, ? extends R> function) {
        return () -> {
            Iterator<E> source = iterator();
            return new ObjectIterator<>() {
                private int index;

                @Override
                public boolean hasNext() {
                    return source.hasNext();
                }

                @Override
                public R next() {
                    return function.apply(index++, source.next());
                }
            };
        };
    }

    default LongStream mapToLong(ToLongFunction<? super E> function) {
        return stream().mapToLong(function);
    }

    private Stream<E> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    @FunctionalInterface
    interface IndexedFunction<T, R> {
        R apply(int index, T element);
    }
}
