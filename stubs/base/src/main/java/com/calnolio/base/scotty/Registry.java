// Stand-in: part of the small replacement of the maker's com.calnolio.base module.
package com.calnolio.base.scotty;

import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;

import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Beam id -> definition. Agents come from ServiceLoader (module path, or META-INF/services) and base's own two agents.
 * On a plain classpath an unknown id is looked up in <package>._ScottysAgent of the class that BeamInfo recorded for it
 * (or of the class in hand), then in the parent packages.
 */
final class Registry {
    private static final Map<Long, BeamableDef<?>> DEFS = new ConcurrentHashMap<>();
    private static final Map<Long, ScottysAgent> AGENTS = new ConcurrentHashMap<>();
    private static final Set<Class<?>> AGENT_CLASSES = ConcurrentHashMap.newKeySet();
    private static final Set<String> TRIED = ConcurrentHashMap.newKeySet();
    private static volatile boolean started;

    private Registry() {}

    static BeamableDef<?> def(long id, Class<?> hint) throws IOException {
        BeamableDef<?> def = DEFS.get(id);
        if (def != null) return def;
        start();
        def = load(id);
        if (def == null) {
            searchPackagesOf(BeamInfo.classOf(id));
            searchPackagesOf(hint);
            def = load(id);
        }
        if (def == null) throw new IOException("no ScottysAgent registers beam id " + (id >>> 32) + "/" + (int) id);
        DEFS.put(id, def);
        return def;
    }

    private static BeamableDef<?> load(long id) {
        ScottysAgent agent = AGENTS.get(id);
        return agent == null ? null : agent.load(id);
    }

    private static synchronized void start() {
        if (started) return;
        ClassLoader own = Registry.class.getClassLoader();
        for (ScottysAgent agent : ServiceLoader.load(ScottysAgent.class)) add(agent);
        for (ScottysAgent agent : ServiceLoader.load(ScottysAgent.class, own)) add(agent);
        tryAgent("com.calnolio.base.misc._ScottysAgent", own);
        tryAgent("com.calnolio.base.collection._ScottysAgent", own);
        started = true;
    }

    private static synchronized void add(ScottysAgent agent) {
        if (!AGENT_CLASSES.add(agent.getClass())) return;
        for (long id : agent.getManagedBeamIds()) AGENTS.putIfAbsent(id, agent);
    }

    private static void searchPackagesOf(Class<?> c) {
        if (c == null) return;
        for (String pkg = c.getPackageName(); !pkg.isEmpty(); pkg = pkg.contains(".") ? pkg.substring(0, pkg.lastIndexOf('.')) : "") {
            tryAgent(pkg + "._ScottysAgent", c.getClassLoader());
        }
    }

    private static synchronized void tryAgent(String className, ClassLoader loader) {
        if (!TRIED.add(className)) return;
        try {
            Class<?> c = Class.forName(className, true, loader);
            if (ScottysAgent.class.isAssignableFrom(c)) add((ScottysAgent) c.getConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // no agent there (or not accessible): nothing to add
        }
    }
}
