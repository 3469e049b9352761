/*
 * Provides four shared singleton factories, each pairing a kind of map with a matching key
 * wrapper. The weak and concurrent-weak factories hand out WeakWrapper, which puts non-null
 * objects in a WeakReference and reads them back with get(). The identity and concurrent-hash
 * factories hand out NoopWrapper, which returns objects unchanged. Callers pick one of the public
 * constants, call create to get a new map on each call, and use getKeyWrapper to find the wrapper
 * that goes with that map. The nested classes are private, so only the four constants expose them.
 */
package com.ibm.jtc.orb.map;

import com.ibm.amino.map.ConcurrentWeakHashMap;

import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Key {@link ObjectWrapper ObjectWrappers} are maintained by all the 
 * factories, since it is the factory which determines what 
 * {@link Map} implementation will be used.
 * @see MapFactory#getKeyWrapper()
 */
public class MapFactories {

    /**
     * Each create call returns a new, empty WeakHashMap, and keys for this factory are paired with
     * the WeakReference wrapper.
     */
    public static final MapFactory WEAK = Weak.INSTANCE;

    /**
     * The IdentityHashMap compares keys by reference rather than equals, so a key that is equal
     * but distinct misses; its wrapper leaves keys as they are.
     */
    public static final MapFactory IDEN = Identity.INSTANCE;

    public static final ConcurrentMapFactory CONCURRENT_WEAK = ConcurrentWeak.INSTANCE;

    public static final ConcurrentMapFactory CONCURRENT_HASH = Concurrent.INSTANCE;

    /**
     * The private constructor means the class is never instantiated; it only holds the constants.
     */
    private MapFactories() {
    }

    private static final class Weak implements MapFactory {
        public static final Weak INSTANCE = new Weak();

        public ObjectWrapper getKeyWrapper() {
            return WeakWrapper.INSTANCE;
        }

        public Map create() {
            return new WeakHashMap();
        }
    }

    private static final class Identity implements MapFactory {
        public static final Identity INSTANCE = new Identity();

        public ObjectWrapper getKeyWrapper() {
            return NoopWrapper.INSTANCE;
        }

        public Map create() {
            return new IdentityHashMap();
        }
    }

    private static final class Concurrent implements ConcurrentMapFactory {
        public static final Concurrent INSTANCE = new Concurrent();

        public ObjectWrapper getKeyWrapper() {
            return NoopWrapper.INSTANCE;
        }

        public ConcurrentMap create() {
            return new java.util.concurrent.ConcurrentHashMap();
        }

        public ConcurrentMap create(int concurrencyLevel) {
            return new java.util.concurrent.ConcurrentHashMap(concurrencyLevel);
        }

        public ConcurrentMap create(int concurrencyLevel, float loadFactor, int estimatedSize) {
            return new java.util.concurrent.ConcurrentHashMap(concurrencyLevel, loadFactor, estimatedSize);
        }
    }

    private static final class ConcurrentWeak implements ConcurrentMapFactory {
        public static final ConcurrentWeak INSTANCE = new ConcurrentWeak();

        public ObjectWrapper getKeyWrapper() {
            return WeakWrapper.INSTANCE;
        }

        public ConcurrentMap create() {
            return new ConcurrentWeakHashMap();
        }

        public ConcurrentMap create(int concurrencyLevel) {
            return new ConcurrentWeakHashMap(concurrencyLevel);
        }

        public ConcurrentMap create(int concurrencyLevel, float loadFactor, int estimatedSize) {
            return new ConcurrentWeakHashMap(concurrencyLevel, loadFactor, estimatedSize);
        }
    }

    /**
     * Wrapper which leaves Objects unchanged.
     */
    private static final class NoopWrapper implements ObjectWrapper {
        public static final NoopWrapper INSTANCE = new NoopWrapper();

        public final Object wrap(final Object obj) {
            return obj;
        }

        public final Object unwrap(final Object obj) {
            return obj;
        }
    }

    /**
     * Wrapper which wraps Objects in {@link WeakReference WeakReferences}.
     */
    private static final class WeakWrapper implements ObjectWrapper {
        public static final WeakWrapper INSTANCE = new WeakWrapper();

        public final Object wrap(final Object obj) {
            // A null input stays null, so no WeakReference to null is ever made; any other object,
            // e.g. a String key, comes back as a new reference holding it.
            return (null == obj) ? null : new WeakReference(obj);
        }

        public final Object unwrap(final Object obj) {
            // The argument must be null or a WeakReference made by wrap, otherwise the cast throws
            // ClassCastException; once the referent is collected, get() and therefore this method
            // return null.
            return (null == obj) ? null : ((WeakReference) obj).get();
        }
    }
}
