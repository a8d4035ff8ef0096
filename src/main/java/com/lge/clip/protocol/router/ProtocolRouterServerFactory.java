/*
 * Keeps a process-wide registry of protocol router servers keyed by router name. The first
 * instance constructed becomes the shared singleton and keeps the feature router. Every accessor
 * goes through getInstance(), so any later instance reads and writes the first instance's map.
 */
package com.lge.clip.protocol.router;

import com.lge.clip.router.FeatureRouter;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory class for creating protocol specific server router from feature routers
 */
public final class ProtocolRouterServerFactory {
    private static ProtocolRouterServerFactory sFactory;
    private ConcurrentHashMap<String, AbstractProtocolRouterServer> routers = new ConcurrentHashMap<>();   // Key: router name, Value: Router object instance
    private FeatureRouter featureRouter;

    /**
     * A later construction does not replace the singleton and leaves its own featureRouter null;
     * its methods still work because they delegate to getInstance().
     */
    ProtocolRouterServerFactory(FeatureRouter featureRouter) {
        synchronized (ProtocolRouterServerFactory.class) {
            if (Objects.isNull(sFactory)) {
                this.featureRouter = featureRouter;
                sFactory = this;
            }
        }
    }

    public static ProtocolRouterServerFactory getInstance() {
        synchronized (ProtocolRouterServerFactory.class) {
            return sFactory;
        }
    }

    public AbstractProtocolRouterServer getRouterByName(String routerName) {
        return getInstance().routers.get(routerName);
    }

    /**
     * Returns the registry map itself rather than a copy, so callers see and can change live
     * entries.
     */
    public ConcurrentHashMap<String, AbstractProtocolRouterServer> getAllRouters() {
        return getInstance().routers;
    }

    public HttpRouterServer createHttpServerRouterVerticle(String routerName, int verticleInstances) {
        // A null name returns null without registering anything, since ConcurrentHashMap rejects
        // null keys.
        if (Objects.isNull(routerName)) {
            return null;
        }
        
        // An existing name keeps its first router: creating "a" with 2 instances and then with 4
        // returns the 2-instance router both times.
        if (Objects.isNull(getInstance().getRouterByName(routerName))) {
            getInstance().routers.put(routerName, new HttpRouterServer(routerName, 
                getInstance().featureRouter, verticleInstances));
        }
        
        return (HttpRouterServer)getInstance().getRouterByName(routerName);
    }
}
