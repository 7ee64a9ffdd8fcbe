// Stand-in: part of the small replacement of the maker's com.calnolio.actor module.
package com.calnolio.actor.api;

import com.calnolio.actor.Actor;
import com.calnolio.actor.annotation.ActorApiId;
import com.calnolio.actor.annotation.Command;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Implements a sub-API of a parent actor. Its path is either an operation prefix
 * ("vendor,class/command") or the name of the method of the API root that returns the sub-API.
 */
public abstract class SubApiImplementation {

    private final Actor parent;
    private final Class<? extends ActorApi> apiRoot;
    private final String path;

    protected SubApiImplementation(Actor parent, Class<? extends ActorApi> apiRoot, String path) {
        this.parent = parent;
        this.apiRoot = apiRoot;
        this.path = path;
    }

    protected Actor parentActor() {
        return parent;
    }

    /** The prefix of this sub-API's operation ids, e.g. "779,4890/501". */
    protected String operationPrefix() {
        if (path.indexOf('/') >= 0) {
            return path;
        }
        Deque<Class<?>> types = new ArrayDeque<>();
        types.add(apiRoot);
        while (!types.isEmpty()) {
            Class<?> type = types.remove();
            ActorApiId id = type.getAnnotation(ActorApiId.class);
            for (Method method : type.getDeclaredMethods()) {
                Command command = method.getAnnotation(Command.class);
                if (id != null && command != null && method.getName().equals(path)) {
                    return id.vendorId() + "," + id.classId() + "/" + command.value();
                }
            }
            if (type.getSuperclass() != null) {
                types.add(type.getSuperclass());
            }
            types.addAll(java.util.List.of(type.getInterfaces()));
        }
        throw new IllegalStateException("No @Command method '" + path + "' in an @ActorApiId type of " + apiRoot.getName());
    }
}
