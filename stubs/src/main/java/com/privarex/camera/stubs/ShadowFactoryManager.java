/*
 * Robolectric shadow of FactoryManager that keeps registered factories in one static list,
 * searched newest first.
 */
package com.privarex.camera.stubs;

import com.privarex.camera.FactoryManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native camera library lecamapp: its registry of component factories.
 */
@Implements(value = FactoryManager.class, isInAndroidSdk = false)
public class ShadowFactoryManager {

    private static final List<Object> factories = new ArrayList<>();

    /**
     * The most recently registered factory that is a rootClass, so that a second init finds its
     * new factories; null if none.
     */
    @Implementation
    protected static synchronized Object findFactory(Class<?> rootClass) {
        for (int i = factories.size() - 1; i >= 0; --i) {
            if (rootClass.isInstance(factories.get(i))) {
                return factories.get(i);
            }
        }
        return null;
    }

    @Implementation
    protected static synchronized boolean registerFactory(Object factory) {
        return factory != null && factories.add(factory);
    }

    @Implementation
    protected static synchronized boolean unregisterFactory(Object factory) {
        return factories.remove(factory);
    }
}
