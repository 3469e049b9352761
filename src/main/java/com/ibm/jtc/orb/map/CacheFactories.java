package com.ibm.jtc.orb.map;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CacheFactories is an utility class providing :
 * - public static final CacheFactory fields that contain all the standard CacheFactory instances.
 * - private implementations of Cache interface
 * - private factory classes that create Cache instances
 *
 * @category Cache,MapFactory
 */
public class CacheFactories {
    /**
     * 
     * Plain
     * 
     * <p> plain cache factory instance - instance of Plain class
     */
    public static final CacheFactory PLAIN = Plain.INSTANCE;
    
    /**
     * 
     * Soft
     * 
     * <p> Soft cache factory instance  - instance of Soft class
     */
    public static final CacheFactory SOFT = Soft.INSTANCE;
    
    /**
     * 
     * Weak
     * 
     * <p> Weak cache factory instance - instance of Weak class
     */
    public static final CacheFactory WEAK = Weak.INSTANCE;
    
    /**
     * 
     * Concurrent
     * 
     * <p> Concurrent cache factory instance - instance of Concurrent class
     */
    public static final ConcurrentCacheFactory CONCURRENT_PLAIN = Concurrent.INSTANCE;

    /** 
     * 
     * ConcurrentSoft
     * 
     * <p> Concurrent cache factory instance - instance of ConcurrentSoft class
     */
    public static final ConcurrentCacheFactory CONCURRENT_SOFT = ConcurrentSoft.INSTANCE;

    /**
     * 
     * ConcurrentWeak
     * 
     * <p> Concurrent cache factory instance - instance of ConcurrentWeak class
     */
    public static final ConcurrentCacheFactory CONCURRENT_WEAK = ConcurrentWeak.INSTANCE;
    
    /**
     * Holds only constants and nested classes; the private constructor keeps it from being
     * instantiated.
     */
    private CacheFactories() {
    }

    /**
     * Concurrent is a private static final class implementing ConcurrentCacheFactory.
     * 
     * Used by {@link #CONCURRENT_PLAIN CONCURRENT_PLAIN} cache factory instance.
     * <p> It permits to create private implementation of the ConcurrentCache interface: 
     * for example, {@link com.ibm.jtc.orb.map.CacheFactories.Concurrent.FutureCacheImpl
     *  FutureCacheImpl} and {@link com.ibm.jtc.orb.map.CacheFactories.Concurrent.ObjectCacheImpl
     * ObjectCacheImpl}.
     *
     * @category Cache,MapFactory
     */
    private static final class Concurrent implements ConcurrentCacheFactory {
        /**
         * Stateless, so one shared instance serves every caller. Each create call still returns a
         * new cache with its own map.
         */
        public static final Concurrent INSTANCE = new Concurrent();

        /**
         * Create a FutureCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map.
         * @return the container of the newly created cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory the factory used to create the Cache associated map.
         * @param valueFactory the associated valueFactory.
         * @return the container of the newly created Cache.       
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /** 
         * Create a FutureCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param capacity the initial map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity) {
            return new FutureCacheImpl(mapFactory, capacity);
        }

        /** 
         * Create a FutureCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the cache associated Map
         * @param capacity the initial map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity, int segments) {
            return new FutureCacheImpl(mapFactory, capacity, segments);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity, int segments) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity, segments);
        }

        /**
         * FutureCacheImpl is a private inner class implementing ConcurrentCache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.concurrent.ConcurrentMap ConcurrentMap} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class FutureCacheImpl implements ConcurrentCache {

            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {
                // Fast path with no allocation. The result is either a pending FutureImpl or, once
                // that future was fulfilled, the stored value itself, because fulfilment replaces
                // the future in the map.
                Object object = map.get(key);

                if (null == object) {
                    // Built before knowing whether it will be stored. If another thread's
                    // putIfAbsent wins, this future is dropped without ever reaching a caller.
                    object = new FutureImpl(key, map);

                    // Try to put the Future value into the map 
                    Object value = map.putIfAbsent(key, object);

                    // Third party already added a value to the map
                    if (value != null) {
                        // Adopting the entry that won the race means concurrent callers for one
                        // absent key all end up with the same FutureImpl, and so share one
                        // canonical value.
                        object = value;
                    }
                }
                return object;
            }

            /**
             * Clear the cache.
             */
            public void clear() {
                // Pending futures are dropped as well. A thread still holding one puts its key
                // back into the map when it fulfils it.
                map.clear();
            }

            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                return map.isEmpty();
            }

            /**
             * Remove the cache entry and its associated future object.
             * 
             * @param key 
             * @return the future object associated with the key in the map before the remove.
             */
            public Object remove(Object key) {

                // Returns whatever the key held: a pending future or a fulfilled value. A removed
                // pending future can still be fulfilled later, and its unconditional put then
                // brings the key back.
                Object result = map.remove(key);

                return result;
            }

            /**
             * Cache factory used to create FutureCacheImpl.
             * 
             * @param factory used to create the associated map.
             */
            FutureCacheImpl(ConcurrentMapFactory factory) {
                super();
                // Each cache gets its own map. The futures it hands out keep a reference to this
                // same map so they can replace themselves on fulfilment.
                map = factory.create();
            }

            /**
             * Cache factory used to create FutureCacheImpl.
             * 
             * @param factory used to create the associated map.
             * @param capacity initial capacity
             */
            FutureCacheImpl(ConcurrentMapFactory factory, int capacity) {
                super();
                map = factory.create(capacity);
            }

            /**
             * Cache factory used to create FutureCacheImpl.
             * @param factory used to create the associated map.
             * @param capacity initial capacity
             * @param segments concurrency level of the map
             */
            FutureCacheImpl(ConcurrentMapFactory factory, int capacity, int segments) {
                super();
                // The middle argument is a fixed load factor of 0.75. With a hash map of capacity
                // 16, that means growing once more than 12 entries are held.
                map = factory.create(capacity, 0.75F, segments);
            }

            /**
             * Map associated with the cache.
             */
            private final ConcurrentMap map; 

            /**
             * FutureImpl is a private inner class implementing FutureEntry.
             * 
             * <p>It defines a FutureEntry container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * <p> When the value is stored, it replaces this future in the map containing it.
             * 
             * @category Cache,ObjectFactory,FutureObject
             */
            private static final class FutureImpl implements Cache.FutureEntry {
            
                /**
                 * If canonicalValue is not null, returns this value.
                 * Else stores its argument in canonicalValue value.
                 * 
                 * @param value canonical value shared by threads
                 * @return the canonical Value  
                 */
                public Object get(Object value) {
                    // Only the first compareAndSet on this future succeeds. Every later caller
                    // gets back that first value, whatever it passes in, which is what makes the
                    // value canonical for all threads sharing this future.
                    if (canonicalValue.compareAndSet(null, value)){
                        // The put is unconditional and swaps the map entry from this future to the
                        // plain value. Later lookups then return the value directly, while threads
                        // already holding this future still read it from canonicalValue.
                        map.put(key,value);
                        
                        return value;
                    }else{
                        return canonicalValue.get();
                    }
                }
                
                /**
                 * Return the canonical value stored in this future object.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public Object get() {
                    return canonicalValue.get();
                }

                /**
                 * FutureImpl constructor.
                 * 
                 * @param key entry associated with this future object
                 * @param map the Map containing this future Object 
                 */
                FutureImpl(Object key, ConcurrentMap map) {
                    this.key = key;
                    this.map = map;
                    canonicalValue = new AtomicReference();
                }

                /**
                 * Entry key.
                 */
                private final Object key;
                
                /*
                 * Map containing this FutureEntry.
                 */
                private final ConcurrentMap map;
                
                /**
                 * Canonical value shared by threads.
                 */
                private AtomicReference canonicalValue = null;

            }
        }

        /**
         * ObjectCacheImpl is a private inner class implementing ConcurrentCache.
         * 
         * <p> Missing values are created by the value factory and put into the map
         * unless another thread has already added one.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class ObjectCacheImpl implements ConcurrentCache {
            /**
             * ObjectCacheImpl constructor
             * @param mapFactory 
             * @param valueFactory
             */ 
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
                super();
                map = mapFactory.create();
                this.valueFactory = valueFactory;
            }
            /**
             * ObjectCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             * @param valueFactory factory used to create the objects in the cache.
             * @param capacity initial capacity
             */  
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
                super();
                map = mapFactory.create(capacity);
                this.valueFactory = valueFactory;
            }
            /**
             * ObjectCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             * @param valueFactory factory used to create the objects in the cache.
             * @param capacity initial capacity
             * @param segments concurrency level of the map
             */ 
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity, int segments) {
                super();
                // Same fixed 0.75 load factor as the future cache; only capacity and concurrency
                // level come from the caller.
                map = mapFactory.create(capacity, 0.75F, segments);
                this.valueFactory = valueFactory;
            }
            /**
             * Get the object associated with the key from the map associated with the cache.
             * If this object does not exist, the key and its associated new built object are put to the map.
             * 
             * @param key
             * @return the object associated with this key
             */ 
            public Object get(Object key) {
                // Fast path: a present value is returned with no factory call and no allocation.
                Object object = map.get(key);

                if (null == object) {
                    // The factory runs without any lock. When threads race on one key it can be
                    // called several times, and only the value that reaches the map first is kept,
                    // so a factory must tolerate building objects that are thrown away.
                    object = valueFactory.create();

                    // A null result means this call stored its own value. Otherwise the value
                    // already present is returned, so all racing callers get the same object.
                    Object value = map.putIfAbsent(key, object);
                    if (value != null) {
                        // Another thread already added a value to the map
                        object = value;
                    }
                }
                return object;
            }
            /**
             * Clear the cache.
             */ 
            public void clear() {
                map.clear();
            }

            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */ 
            public boolean isEmpty() {
                return map.isEmpty();

            }
            /**
             * Remove the cache entry and its associated value.
             * 
             * @param key 
             * @return the value associated with the key in the map before the remove.
             */ 
            public Object remove(Object key) {
                 // Returns the value the key held, or null if it had none.
                 return map.remove(key);
            }

            /**
             * Map associated with the cache.
             */
            private final ConcurrentMap map;
            /**
             * Value factory associated with the cache.
             */
            private final ObjectFactory valueFactory;
        }
    }
    
    /**
     * ConcurrentSoft is a private static final class implementing ConcurrentCacheFactory.
     * 
     * Used by {@link #CONCURRENT_SOFT CONCURRENT_SOFT} cache factory instance.
     * <p> It permits to create private implementation of the ConcurrentCache interface: 
     * for example, {@link com.ibm.jtc.orb.map.CacheFactories.ConcurrentSoft.FutureCacheImpl
     *  FutureCacheImpl} and {@link com.ibm.jtc.orb.map.CacheFactories.ConcurrentSoft.ObjectCacheImpl
     * ObjectCacheImpl}.
     *
     * @category Cache,ObjectFactory
     */
    private static final class ConcurrentSoft implements ConcurrentCacheFactory {
        /**
         * Stateless shared instance. Every create call returns a new cache with its own map and
         * queue.
         */
        public static final ConcurrentSoft INSTANCE = new ConcurrentSoft();

        /**
         * Create a FutureCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map.
         * @return the container of the newly created cache
         */
        public final ConcurrentCache create(ConcurrentMapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory the factory used to create the Cache associated map.
         * @param valueFactory the associated valueFactory.
         * @return the container of the newly created Cache.       
         */
        public final ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /** 
         * Create a FutureCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param capacity the initial map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity) {
            return new FutureCacheImpl(mapFactory, capacity);
        }

        /** 
         * Create a FutureCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the cache associated Map
         * @param capacity the initial map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity, int segments) {
            return new FutureCacheImpl(mapFactory, capacity, segments);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the cache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity,
                int segments) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity, segments);
        }

        /**
         * FutureCacheImpl is a private inner class implementing ConcurrentCache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.concurrent.ConcurrentMap ConcurrentMap} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class FutureCacheImpl implements ConcurrentCache {
            /**
             * FutureImpl is a private inner class implementing Cache.FutureEntry.
             * 
             * <p>It defines a FutureEntry container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * <p> When the value is stored, a soft reference to it replaces this future in the map.
             * 
             * @category Cache,ObjectFactory
             */
            private static final class FutureImpl implements Cache.FutureEntry {
                /**
                 * If canonicalValue is not null, returns this value.
                 * Else stores its argument in canonicalValue value.
                 * 
                 * @param value canonical value shared by threads
                 * @return the canonical Value  
                 */
                public Object get(Object value) {
                    // Only the first compareAndSet succeeds. Later callers get the first value
                    // back, whatever they pass in.
                    if (canonicalValue.compareAndSet(null, value)) {
                        // The fulfilled value is wrapped in a Value registered with the cache's
                        // queue. Once the value has been collected, clearQueue can use the carried
                        // wrapped key to purge the entry.
                        Value newValue = new Value(value, keyRef, queue);
                        // The put is unconditional and replaces the pending future's entry. From
                        // now on the key's entry can be cleared by the collector and purged.
                        map.put(key, newValue);
                        return value;
                    } else {
                        return canonicalValue.get();
                    }
                }
                /**
                 * Return the canonical value stored in this cache entry.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public Object get() {
                    return canonicalValue.get();
                }
                /**
                 * FutureImpl constructor.
                 * 
                 * @param key of the entry to create in the map
                 * @param keyRef wrapped key
                 * @param map containing this future
                 * @param queue reference queue of the cache
                 */
                FutureImpl(Object key, Object keyRef, Map map, ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                    canonicalValue = new AtomicReference();
                }
                /**
                 * Entry key.
                 */
                private final Object key;
                /**
                 * Reference queue of this Entry.
                 */
                private final ReferenceQueue queue;
                /**
                 * Map containing this Entry.
                 */
                private final Map map;
                /**
                 * Canonical value shared by threads.
                 */
                private AtomicReference canonicalValue = null;
                /**
                 * The wrapped key.
                 */
                private final Object keyRef;
            }
            /**
             * Value is a SoftReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java References
             */
            private static final class Value extends SoftReference {
                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the soft reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    // Registering with the queue is what makes this entry visible to clearQueue
                    // after its referent is cleared. keyRef stays strongly held so the key can
                    // still be recovered at that point.
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;
            }
            /**
             * FutureCacheImpl constructor.
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory) {
                super();
                map = mapFactory.create();
                // Taken from the same factory as the map. wrap on insert and unwrap in clearQueue
                // must both go through this one wrapper.
                keyWrapper = mapFactory.getKeyWrapper();
                // Each cache has its own queue, so clearQueue only ever sees Values that belong to
                // this cache.
                queue = new ReferenceQueue();
            }
            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             * @param capacity initial capacity
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory, int capacity) {
                super();
                map = mapFactory.create(capacity);
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             * @param capacity initial capacity
             * @param segments concurrency level of the map
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory, int capacity, int segments) {
                super();
                // Fixed 0.75 load factor; capacity and concurrency level come from the caller.
                map = mapFactory.create(capacity, 0.75F, segments);
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            /**
             * For each value in the queue, remove the associated object (value) from the map.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Only Values are ever registered with this queue, which makes the cast hold. The
                // queue is drained completely on every call, so cleared entries do not pile up
                // between gets.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    // A wrapped key that unwraps to null leaves nothing to remove by, so that
                    // enqueued entry is skipped.
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }
            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {
                // Every value in this map is a Reference: a plain SoftReference to a pending
                // FutureImpl, or a Value holding the fulfilled result.
                java.lang.ref.Reference ref = (java.lang.ref.Reference) map.get(key);

                // Copying the referent into a local makes it strongly reachable for the rest of
                // the call, so a collection during this method cannot clear it before it is
                // returned.
                Object object = (null == ref) ? null : ref.get();

                // Remove any cache objects that have been garbage collected.
                clearQueue();

                // A null object covers two cases: the key was absent, or its reference had already
                // been cleared.
                if (null == object) {
                    if (null != ref) {
                        // remove the cache entry that was GC'd.
                        map.remove(key);
                    }

                    // The key is wrapped once per new entry. The wrapped form travels in the
                    // future and then in its Value, so clearQueue can recover the key after the
                    // value is collected.
                    Object keyRef = keyWrapper.wrap(key);
                    object = new FutureImpl(key, keyRef, map, queue);
                    // The pending future is held only through a SoftReference that is not
                    // registered with the queue, so clearQueue never sees it cleared. A cleared
                    // pending entry is found instead by the null-referent check at the top of a
                    // later get.
                    java.lang.ref.Reference newRef = new SoftReference(object);

                    java.lang.ref.Reference refToUse = newRef;
                    do {
                        // A null result means this call stored its own reference and object is
                        // still the new future. Otherwise another thread's entry is present and
                        // its referent is used, so racing callers share one future.
                        ref = (SoftReference) map.putIfAbsent(key, refToUse);

                        if (ref != null) {
                            object = ref.get();

                            if (object == null) {
                                // Map already contains a garbage collected
                                // reference: remove it and try again
                                map.remove(key, ref);
                                refToUse = newRef;
                            }
                        }
                    } while (object == null);

                }
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                // Drops every entry, pending futures included. The queue is left as it is and is
                // drained by the next get.
                map.clear();
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                // Also counts entries whose referents were cleared but not yet purged, because
                // purging only happens inside get. After every value was collected this can still
                // return false.
                return map.isEmpty();
            }
            /**
             * Remove the cache entry and its associated future object.
             * 
             * @param key 
             * @return the object associated with the key in the map before the remove.
             */
            public Object remove(Object key) {

                // Returns the stored Reference wrapper, not the cached object. A caller that wants
                // the object has to call get() on the result, which may already give null.
                Object result = map.remove(key);

                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final ConcurrentMap map; 
            /**
             * Reference queue associated with the cache.
             */
            private final ReferenceQueue queue;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;
        }
        /**
         * ObjectCacheImpl is a private inner class implementing ConcurrentCache.
         * 
         * <p> Missing values are created by the value factory and held in the map
         * through soft references.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class ObjectCacheImpl implements ConcurrentCache {
            /**
             * Value is a SoftReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache
             */
            private static final class Value extends SoftReference {
                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the soft reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    // The queue registration is what lets clearQueue find this entry once its
                    // referent is collected.
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;
            }
            /**
             * ObjectCacheImpl constructor.
             * 
             * @param valueFactory
             */
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
                super();
                map = mapFactory.create();
                keyWrapper = mapFactory.getKeyWrapper();
                this.valueFactory = valueFactory;
                queue = new ReferenceQueue();
            }
            /**
             * ObjectCacheImpl constructor.
             * @param mapFactory factory used to create the associated map.
             * @param valueFactory the factory used to create the cached values
             * @param capacity initial capacity
             */
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
                super();
                map = mapFactory.create(capacity);
                this.valueFactory = valueFactory;
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            /**
             * ObjectCacheImpl constructor.
             * @param mapFactory factory used to create the associated map.
             * @param valueFactory the factory used to create the cached values
             * @param capacity initial capacity
             * @param segments concurrency level of the map
             */
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity, int segments) {
                super();
                map = mapFactory.create(capacity, 0.75F, segments);
                this.valueFactory = valueFactory;
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            /**
             * For each value in the queue, remove the associated object (value) from the map.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Only Values are registered with this queue, so the cast holds. The loop ends as
                // soon as poll finds the queue empty.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    // Skips entries whose wrapped key no longer unwraps to a key.
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }
            /**
             * Get the object associated with the key from the map associated with the cache.
             * If this object does not exist, the key and its associated new built object are put to the map.
             * 
             * @param key
             * @return the object associated with this key
             */
            public Object get(Object key) {
                // Every value in this map is a Value created by this class, so the cast holds.
                Value ref = (Value) map.get(key);
                // The local copy keeps the referent strongly reachable until the method returns.
                Object object = (null == ref) ? null : ref.get();
                // Remove any cache objects that have been garbage collected.
                clearQueue();
                if (null == object) {
                    if (null != ref) {
                        // remove the cache entry that was GC'd.
                        map.remove(key);
                    }
                    Object keyRef = keyWrapper.wrap(key);
                    // Created outside any lock. When threads race on one key, the values that lose
                    // are built and then dropped.
                    object = valueFactory.create();
                    // Creates a new Reference object for the given object.
                    Value newRef = new Value(object, keyRef, queue);
                    // Every stored Value is registered with the queue, so collecting its referent
                    // later leads clearQueue to remove the entry.
                    Value refToUse = newRef;
                    do {
                        // A null result means this call's Value was stored and object is the
                        // freshly created value. Otherwise the present entry's referent is used,
                        // so racing callers get the same object.
                        ref = (Value) map.putIfAbsent(key, refToUse);
                        if (ref != null) {
                            object = ref.get();
                            if (object == null) {
                                // Map already contains a garbage collected
                                // reference: remove it and try again
                                map.remove(key, ref);
                                refToUse = newRef;
                            }
                        }
                    } while (object == null);
                }
                // While the caller holds the returned object it stays strongly reachable, so its
                // soft reference cannot be cleared during that time.
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                map.clear();
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                // May return false while only cleared, not yet purged, entries remain.
                return map.isEmpty();
            }
            /**
             * Remove the cache entry and its associated value.
             * 
             * @param key 
             * @return the object associated with the key in the map before the remove.
             */
            public Object remove(Object key) {
                // Returns the Value wrapper that was stored, not the cached object itself.
                Object result = map.remove(key);
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final ConcurrentMap map;
            /**
             * Reference queue associated with the cache.
             */
            private final ReferenceQueue queue;
            /**
             * The object factory used to create values.
             */
            private final ObjectFactory valueFactory;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;
        }
    }
    
    /**
     * ConcurrentWeak is a private static final class implementing ConcurrentCacheFactory.
     * 
     * Used by {@link #CONCURRENT_WEAK CONCURRENT_WEAK} cache factory instance.
     * <p> It permits to create private implementation of the ConcurrentCache interface: 
     * for example, {@link com.ibm.jtc.orb.map.CacheFactories.ConcurrentWeak.FutureCacheImpl
     *  FutureCacheImpl} and {@link com.ibm.jtc.orb.map.CacheFactories.ConcurrentWeak.ObjectCacheImpl
     * ObjectCacheImpl}.
     *
     * @category Cache,ObjectFactory
     */
    private static final class ConcurrentWeak implements ConcurrentCacheFactory {
        /**
         * Stateless shared instance. Every create call returns a new cache with its own map and
         * queue.
         */
        public static final ConcurrentWeak INSTANCE = new ConcurrentWeak();

        /**
         * Create a FutureCacheImpl ConcurrentCache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the ConcurrentCache associated map.
         * @return the container of the newly created ConcurrentCache
         */
        public final ConcurrentCache create(ConcurrentMapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }

        /**
         * Create a ObjectCacheImpl ConcurrentCache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory the factory used to create the ConcurrentCache associated map.
         * @param valueFactory the associated valueFactory.
         * @return the container of the newly created ConcurrentCache.       
         */
        public final ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /** 
         * Create a FutureCacheImpl ConcurrentCache associated with a newly created Map 
         * (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the ConcurrentCache associated Map
         * @param capacity the initial Map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity) {
            return new FutureCacheImpl(mapFactory, capacity);
        }

        /** 
         * Create a FutureCacheImpl ConcurrentCache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the ConcurrentCache associated Map
         * @param capacity the initial Map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, int capacity, int segments) {
            return new FutureCacheImpl(mapFactory, capacity, segments);
        }

        /**
         * Create a ObjectCacheImpl ConcurrentCache associated with a newly created Map (created from the mapFactory with the given capacity).
         * 
         * @param mapFactory factory used to create the ConcurrentCache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity);
        }

        /**
         * Create a ObjectCacheImpl ConcurrentCache associated with a newly created Map 
         * (created from the mapFactory with the given capacity and segments).
         * 
         * @param mapFactory factory used to create the ConcurrentCache associated map
         * @param valueFactory the factory used to create the cached values
         * @param capacity the initial map capacity 
         * @param segments the concurrency level of the map
         * @return the container of the cache
         */
        public ConcurrentCache create(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity,
                int segments) {
            return new ObjectCacheImpl(mapFactory, valueFactory, capacity, segments);
        }

        /** 
         * FutureCacheImpl is a private inner class implementing ConcurrentCache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.concurrent.ConcurrentMap ConcurrentMap} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,Java Reference
         */
        private static final class FutureCacheImpl implements ConcurrentCache {

            /**
             * FutureImpl is a private inner class implementing FutureEntry.
             * 
             * <p>It defines a Future container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * <p> When the value is stored, a weak reference to it replaces this future in the map.
             * 
             * @category Cache,Future Object,Java Reference
             */
            private static final class FutureImpl implements Cache.FutureEntry {
                

                /**
                 * Only the first compareAndSet succeeds. That caller stores its value in a weak
                 * Value registered with the cache's queue, and every other caller gets the first
                 * value back.
                 */
                public Object get(Object value) {
                    if (canonicalValue.compareAndSet(null, value)) {
                        // The Value carries the wrapped key so clearQueue can purge this entry
                        // once the value is collected.
                        Value newValue = new Value(value, keyRef, queue);
                        // The put is unconditional and replaces the pending future's entry.
                        map.put(key, newValue);
                        return value;
                    } else {
                        return canonicalValue.get();
                    }
                }
                
                /**
                 * Return the canonical value stored in this future object.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public Object get() {
                    return canonicalValue.get();
                }

                
                /**
                 * Keeps the unwrapped key for the put on fulfilment, and the wrapped key for the
                 * Value that put stores.
                 */
                FutureImpl(Object key, Object keyRef, Map map, ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                    canonicalValue = new AtomicReference();
                }
                /**
                 * Entry key.
                 */
                private final Object key;
                /**
                 * Reference queue of this Entry.
                 */
                private final ReferenceQueue queue;
                /**
                 * Map containing this Entry.
                 */
                private final Map map;
                /**
                 * Canonical value shared by threads.
                 */
                private AtomicReference canonicalValue = null;
                /**
                 * The wrapped key.
                 */
                private final Object keyRef;

            }
            /**
             * Value is a WeakReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java Reference
             */
            private static final class Value extends WeakReference {


                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the weak reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    // Registration with the queue lets clearQueue find this entry after the weakly
                    // held value is collected.
                    super(superValue, queue);
                    this.keyRef = key;
                }
 
                /**
                 * The wrapped key.
                 */
                final Object keyRef;

            }

            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory) {
                super();
                map = mapFactory.create();
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            
            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory factory used to create the associated map.
             * @param capacity initial capacity
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory, int capacity) {
                super();
                map = mapFactory.create(capacity);
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            
            /**
             * FutureCacheImpl constructor.
             * @param mapFactory factory used to create the associated map.
             * @param capacity initial capacity
             * @param segments concurrency level of the map
             */
            FutureCacheImpl(ConcurrentMapFactory mapFactory, int capacity, int segments) {
                super();
                map = mapFactory.create(capacity, 0.75F, segments);
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }

            
            /**
             * Purges entries whose weakly held values were collected. Only Values are registered
             * with the queue, so the cast holds, and a wrapped key that unwraps to null is
             * skipped.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }
            
            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {

                // Every value in this map is a Reference: a plain WeakReference to a pending
                // future, or a Value holding the fulfilled result.
                java.lang.ref.Reference ref = (java.lang.ref.Reference) map.get(key);

                // The local copy keeps the referent strongly reachable for the rest of the call.
                Object object = (null == ref) ? null : ref.get();

                // Remove any cache objects that have been garbage collected.
                clearQueue();

                if (null == object) {
                    if (null != ref) {
                        // remove the cache entry that was GC'd.
                        map.remove(key);
                    }

                    Object keyRef = keyWrapper.wrap(key);
                    object = new FutureImpl(key, keyRef, map, queue);
                    // A WeakReference is cleared at the next collection once no caller holds the
                    // future strongly, and it is not registered with the queue. Such a cleared
                    // pending entry is caught by the null-referent check in a later get.
                    java.lang.ref.Reference newRef = new WeakReference(object);

                    java.lang.ref.Reference refToUse = newRef;
                    do {
                        // A null result means this call's reference was stored and object is still
                        // the new future. Otherwise the present entry's referent is used, so
                        // racing callers share one future.
                        ref = (WeakReference) map.putIfAbsent(key, refToUse);

                        if (ref != null) {
                            object = ref.get();

                            if (object == null) {
                                // Map already contains a garbage collected
                                // weak reference: remove it and try again
                                map.remove(key, ref);
                                refToUse = newRef;
                            }
                        }
                    } while (object == null);

                }
                return object;


            }


            /**
             * Drops every entry, pending futures included. The queue is drained by the next get.
             */
            public void clear() {
                map.clear();

            }


            /**
             * May return false while only cleared, not yet purged, entries remain, because purging
             * runs only inside get.
             */
            public boolean isEmpty() {
                return map.isEmpty();
            }

            /**
             * Returns the stored Reference wrapper, not the cached object.
             */
            public Object remove(Object key) {

                 return map.remove(key);
            }

            private final ConcurrentMap map; // Cache
            /**
             * Private to this cache, so only its own Values are ever polled from it.
             */
            private final ReferenceQueue queue;
            /**
             * Used to wrap keys on insert and to unwrap them when purging. Both steps must use
             * this one wrapper.
             */
            private final ObjectWrapper keyWrapper;
        }
        
        /**
         * Concurrent cache that builds missing values with the value factory and keeps them
         * through weak references. A value is purged once the collector clears it and clearQueue
         * next runs.
         */
        private static final class ObjectCacheImpl implements ConcurrentCache {
            

            /**
             * Weak reference to a cached value that carries the wrapped key, so the entry can be
             * removed after the reference is enqueued.
             */
            private static final class Value extends WeakReference {
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    super(superValue, queue);
                    this.keyRef = key;
                }
                final Object keyRef;
            }
            
            /**
             * Builds the map, key wrapper and a queue private to this cache.
             */
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory) {
                super();
                map = mapFactory.create();
                keyWrapper = mapFactory.getKeyWrapper();
                this.valueFactory = valueFactory;
                queue = new ReferenceQueue();
            }
            
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity) {
                super();
                map = mapFactory.create(capacity);
                this.valueFactory = valueFactory;
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }
            
            ObjectCacheImpl(ConcurrentMapFactory mapFactory, ObjectFactory valueFactory, int capacity, int segments) {
                super();
                map = mapFactory.create(capacity, 0.75F, segments);
                this.valueFactory = valueFactory;
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }


            /**
             * Removes the entry of every enqueued Value. Only Values are registered with the
             * queue, so the cast holds, and a wrapped key that unwraps to null is skipped.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }


            /**
             * Returns the value for the key, creating it with the value factory when it is absent
             * or was collected.
             */
            public Object get(Object key) {
                Value ref = (Value) map.get(key);
                // The local copy keeps the referent strongly reachable for the rest of the call.
                Object object = (null == ref) ? null : ref.get();
                // Remove any cache objects that have been garbage collected.
                clearQueue();
                if (null == object) {
                    if (null != ref) {
                        // remove the cache entry that was GC'd.
                        map.remove(key);
                    }
                    Object keyRef = keyWrapper.wrap(key);
                    // Created outside any lock. When threads race on one key, the surplus values
                    // are dropped.
                    object = valueFactory.create();
                    // Creates a new Reference object for the given object.
                    Value newRef = new Value(object, keyRef, queue);
                    Value refToUse = newRef;
                    do {
                        // A null result means this call's Value was stored. Otherwise the present
                        // entry's referent is used, so racing callers get the same object.
                        ref = (Value) map.putIfAbsent(key, refToUse);
                        if (ref != null) {
                            object = ref.get();
                            if (object == null) {
                                // Map already contains a garbage collected
                                // weak reference: remove it and try again
                                map.remove(key, ref);
                                refToUse = newRef;
                            }
                        }
                    } while (object == null);
                }
                // A weakly held value can be cleared once the caller drops it, so a later get for
                // the same key may return a different object.
                return object;
            }


            /**
             * The queue is not drained here; the next get does that.
             */
            public void clear() {
                map.clear();
            }


            /**
             * May return false while only cleared, not yet purged, entries remain.
             */
            public boolean isEmpty() {
                return map.isEmpty();
            }

            /**
             * Returns the stored Value wrapper, not the cached object.
             */
            public Object remove(Object key) {
                return map.remove(key);
            }


            private final ConcurrentMap map;
            private final ReferenceQueue queue;
            private final ObjectFactory valueFactory;
            private final ObjectWrapper keyWrapper;
        }
    }
    
    /**
     * Plain is a private static final class used by {@link #PLAIN PLAIN} cache factory instance.
     * It permits to create private implementation of the Cache interface: 
     * See {@link com.ibm.jtc.orb.map.CacheFactories.Plain.FutureCacheImpl
     * FutureCacheImpl} : strong reference implementation.
     * See {@link com.ibm.jtc.orb.map.CacheFactories.Plain.ObjectCacheImpl
     * ObjectCacheImpl} : strong reference for keys, strong reference for values.
     * 
     * <p>Access to the map is synchronized on the map.
     *
     * @category Cache,ObjectFactory
     */
    private static final class Plain implements CacheFactory {
        /**
         * Stateless shared instance. Every create call returns a new cache with its own map.
         */
        public static final Plain INSTANCE = new Plain();

        /**
         * Create a FutureCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map.
         * @return the container of the newly created cache
         */
        public final Cache create(MapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }

        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory the factory used to create the Cache associated map.
         * @param valueFactory the associated valueFactory.
         * @return the container of the newly created Cache.       
         */
        public final Cache create(MapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /**
         * FutureCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain. Access is synchronized on the associated map.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.Map Map} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class FutureCacheImpl implements Cache {
            /**
             * FutureImpl is a private inner class implementing FutureEntry.
             * 
             * <p>It defines a FutureEntry container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * <p> When the value is stored, it replaces this future in the map containing it.
             * 
             * @category Cache,ObjectFactory,FutureObject
             */
            private static final class FutureImpl implements Cache.FutureEntry {
                /**
                 * Entry key.
                 */
                private final Object key;
                /**
                 * Map containing this FutureEntry.
                 */
                private final Map map;
                /**
                 * Canonical value shared by threads.
                 */
                private Object canonicalValue = null;
                /**
                 * Return the canonical value stored in this future object.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public synchronized Object get() {
                    // Synchronized so a reader sees a value that get(Object) wrote under the same
                    // lock.
                    return canonicalValue;
                }
                /**
                 * If canonicalValue is not null, returns this value.
                 * Else stores its argument in canonicalValue value.
                 * 
                 * @param canonicalValue canonical value shared by threads
                 * @return the canonical Value  
                 */
                public Object get(Object canonicalValue) {
                    // The null check and the store happen under this future's own lock, so exactly
                    // one caller sets the value and every other caller returns that one.
                    synchronized (this) {
                        if (null != this.canonicalValue) {
                            return this.canonicalValue;
                        }
                        this.canonicalValue = canonicalValue;
                    }
                    // The future's lock is already released here, so this method never holds the
                    // future lock and the map lock at the same time.
                    synchronized (map) {
                        // Replaces this future with the plain value, so a get on the cache now
                        // returns the value itself instead of the future.
                        map.put(key, canonicalValue);
                    }
                    return canonicalValue;
                }
                /**
                 * FutureImpl constructor.
                 * 
                 * @param key entry associated with this future object
                 * @param map the Map containing this future Object 
                 */
                FutureImpl(Object key, Map map) {
                    this.key = key;
                    this.map = map;
                }

            }

            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory used to create the associated map.
             */
            FutureCacheImpl(MapFactory mapFactory) {
                super();
                // This map is the lock object for every access, including the put a future makes
                // when fulfilled.
                map = mapFactory.create();
            }
            
            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {
                Object object;
                // Lookup and insert run under one map lock, so at most one future is ever created
                // for an absent key.
                synchronized (map) {
                    object = map.get(key);
                    if (null == object) {
                        object = new FutureImpl(key, map);
                        map.put(key, object);
                    }
                }
                return object;
            }
            
            /**
             * Clear the cache, keeping pending future objects.
             */
            public void clear() {
                synchronized (map) {
                    // Entries are dropped through the iterator, so the map can be changed while it
                    // is being walked.
                    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                        Object element = ((Map.Entry) i.next()).getValue();
                        // Pending futures are kept. A later get for such a key then returns the
                        // same future, so its callers keep sharing one value.
                        if (false == (element instanceof FutureCacheImpl.FutureImpl)) {
                            i.remove();
                        }
                    }
                }
            }

            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    result = map.isEmpty();
                }
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;
        }
        
        /**
         * ObjectCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Missing values are created by the value factory and put into the map.
         * Access is synchronized on the map.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class ObjectCacheImpl implements Cache {
            /**
             * ObjectCacheImpl constructor.
             * 
             * @param valueFactory
             */
            ObjectCacheImpl(MapFactory mapFactory, ObjectFactory valueFactory) {
                super();
                // This map is the lock object for every access to this cache.
                map = mapFactory.create();
                this.valueFactory = valueFactory;
            }
            /**
             * Get the object associated with the key from the map associated with the cache.
             * If this object does not exist, the key and its associated new built object are put to the map.
             * 
             * @param key
             * @return the object associated with this key
             */
            public Object get(Object key) {
                Object object;
                synchronized (map) {
                    object = map.get(key);
                    if (null == object) {
                        // The factory runs while the map lock is held. It is called at most once
                        // per absent key, and every other access to this cache waits until it
                        // returns.
                        object = valueFactory.create();
                        map.put(key, object);
                    }
                }
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                synchronized (map) {
                    map.clear();
                }
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    result = map.isEmpty();
                }
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;
            /**
             * The object factory used to create values.
             */
            private final ObjectFactory valueFactory;
        }
    }
    
    /**
     * Soft is a private static final class implementing CacheFactory.
     * 
     * Used by {@link #SOFT SOFT} cache factory instance.
     * <p> It permits to create private implementation of the Cache interface: 
     * for example, {@link com.ibm.jtc.orb.map.CacheFactories.Soft.FutureCacheImpl
     *  FutureCacheImpl} and {@link com.ibm.jtc.orb.map.CacheFactories.Soft.ObjectCacheImpl
     * ObjectCacheImpl}.
     *
     * @category Cache,ObjectFactory
     */
    private static final class Soft implements CacheFactory {
        /**
         * Stateless shared instance. Every create call returns a new cache with its own map and
         * queue.
         */
        public static final Soft INSTANCE = new Soft();

        /**
         * Create a FutureCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map.
         * @return the container of the newly created cache
         */
        public final Cache create(MapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }
        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map
         * @param valueFactory the associated valueFactory
         * @return the container of the newly created Cache
         */
        public final Cache create(MapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /**
         * FutureCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain. Access is synchronized on the associated map.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.Map Map} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class FutureCacheImpl implements Cache {
            /**
             * FutureImpl is a private inner class implementing FutureEntry.
             * 
             * <p>It defines a FutureEntry container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * @category Cache,ObjectFactory,FutureObject
             */
            private static final class FutureImpl implements Cache.FutureEntry {
                /**
                 * Entry key.
                 */
                private final Object key;
                
                /**
                 * Reference queue of this FutureEntry.
                 */
                private final ReferenceQueue queue;
                /**
                 * The wrapped key, stored in the Value for queue cleanup.
                 */
                private final Object keyRef;
                
                /**
                 * Canonical value shared by threads.
                 * Private instance accessed through the synchronized get(), get(Object) methods.
                 */
                private Object canonicalValue = null;

                /**
                 * Map containing this FutureEntry.
                 */
                private final Map map;
                /**
                 * Return the canonical value stored in this future object.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public synchronized Object get() {
                    // Synchronized so a reader sees a value written under the same lock by
                    // get(Object).
                    return canonicalValue;
                }
                /**
                 * If canonicalValue is not null, returns this value.
                 * Else :
                 * - stores its argument in canonicalValue value,
                 * - puts a new soft reference to this argument value
                 * in the Map associated.
                 * 
                 * @param canonicalValue canonical value shared by threads
                 * @return the canonical Value  
                 */
                public Object get(Object canonicalValue) {
                    // The null check and the store run under the future's own lock, so exactly one
                    // caller fulfils it.
                    synchronized (this) {
                        if (null != this.canonicalValue) {
                            return this.canonicalValue;
                        }
                        this.canonicalValue = canonicalValue;
                    }
                    // Built after the future's lock is released, and the map lock is taken only
                    // around the put, so the two locks are never held together.
                    Value miniContainer = new Value(canonicalValue, keyRef, queue);
                    synchronized (map) {
                        // Replaces the SimpleReference that held this future with a soft Value.
                        // Only from this point can the entry be collected and purged.
                        map.put(key, miniContainer);
                    }
                    return canonicalValue;
                }

                /**
                 * FutureImpl constructor.
                 * 
                 * @param key entry associated with this future object
                 * @param keyRef wrapped key
                 * @param map the Map containing this future Object 
                 * @param queue reference queue of the cache
                 */
                FutureImpl(Object key, Object keyRef, Map map, ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                }

            }

            /**
             * Common view of the entries held in the map.
             * 
             * - SimpleReference holds a pending future strongly
             * - Value holds a fulfilled value through a soft reference
             *
             * @category Cache
             */
            private interface Reference {
                /**
                 * Returns this reference object's referent.
                 * 
                 * @return the object to which this reference refers, or null if this reference object has been 
                 * cleared.
                 */
                public Object get();
            }
            /**
             * SimpleReference is a private static final class implementing Reference interface.
             * 
             * A Reference implementation using a strong Java reference.
             * 
             * @category Cache,Java References
             */
            private static final class SimpleReference implements Reference {
                /**
                 * Never reports cleared. A pending entry stays in the map until fulfilment
                 * replaces it with a Value.
                 */
                public Object get() {
                    return object;
                }
                SimpleReference(Object object) {
                    this.object = object;
                }
                /**
                 * Encapsulated object in the reference.
                 */
                private final Object object;
            }
            /**
             * Value is a SoftReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java References
             */
            private static final class Value extends SoftReference implements Reference {
                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the soft reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    // Queue registration lets clearQueue find this entry after the soft value is
                    // collected.
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;
            }

            /**
             * Reference queue of this FutureCacheImpl.
             */
            private final ReferenceQueue queue;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;
            
            /**
             * FutureCacheImpl constructor.
             * 
             * @param factory used to create the associated map.
             */
            FutureCacheImpl(MapFactory factory) {
                super();
                map = factory.create();
                // Used to wrap keys on insert and to unwrap them when purging. Both steps must use
                // this one wrapper.
                keyWrapper = factory.getKeyWrapper();
                // Private to this cache, so clearQueue only sees this cache's Values.
                queue = new ReferenceQueue();
            }

            /**
             * For each value in the queue, remove the associated object (value) from the map.
             *
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Runs only from get, with the map lock held. Only Values are registered with the
                // queue, so the cast holds, and a SimpleReference is never enqueued.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    // Skips entries whose wrapped key no longer unwraps to a key.
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }
            
            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {
                Object object;
                synchronized (map) {
                    // Pending entries are SimpleReferences and fulfilled ones are Values. Both
                    // answer get() through the Reference interface.
                    Reference ref = (Reference) map.get(key);
                    // The local copy keeps the referent strongly reachable for the rest of the
                    // call.
                    object = (null == ref) ? null : ref.get();
                    // If a gc happened, make sure all the bogus objects are removed
                    // from the map.
                    clearQueue();
                    // A null object covers both an absent key and a Value whose referent was
                    // cleared.
                    if (null == object) {
                        if (null != ref) {
                            // Removes the cleared Value before a new future takes its place. Both
                            // steps happen under the map lock, so no other thread sees the key
                            // missing in between.
                            map.remove(key);
                        }
                        Object keyRef = keyWrapper.wrap(key);
                        object = new FutureImpl(key, keyRef, map, queue);
                        // create an immortal reference which will be replaced
                        // when the future is fulfilled.
                        Reference miniContainer = new SimpleReference(object);
                        // The SimpleReference holds the future strongly, so a pending future
                        // cannot be collected while it sits in the map.
                        map.put(key, miniContainer);
                    }
                }
                return object;
            }

            /**
             * Clear the cache.
             */
            public void clear() {
                synchronized (map) {
                    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                        Object element = ((Map.Entry) i.next()).getValue();
                        if (false == (element instanceof FutureCacheImpl.FutureImpl)) {
                            i.remove();
                        }
                    }
                }
            }

            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    // May return false while only cleared, not yet purged, entries remain, because
                    // purging runs only inside get.
                    result = map.isEmpty();
                }
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;

        }
        
        /**
         * ObjectCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Missing values are created by the value factory and held in the map
         * through soft references. Access is synchronized on the map.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class ObjectCacheImpl implements Cache {
            /**
             * Value is a SoftReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java References
             */
            private static final class Value extends SoftReference {
                
                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the soft reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;
            }

            /**
             * ObjectCacheImpl constructor.
             * 
             * @param valueFactory
             */
            ObjectCacheImpl(MapFactory mapFactory, ObjectFactory valueFactory) {
                super();
                // This map is the lock object for every access, and clearQueue relies on that lock
                // being held.
                map = mapFactory.create();
                keyWrapper = mapFactory.getKeyWrapper();
                this.valueFactory = valueFactory;
                queue = new ReferenceQueue();
            }

            /**
             * For each value in the queue, remove the associated object (value) from the map.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Runs only from get, with the map lock held. Only Values are registered with the
                // queue, so the cast holds.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }

            /**
             * Get the object associated with the key from the map associated with the cache.
             * If this object does not exist, the key and its associated new built object are put to the map.
             * 
             * @param key
             * @return the object associated with this key
             */
            public Object get(Object key) {
                Object object;
                synchronized (map) {
                    // Every value in this map is a Value, so the cast holds.
                    Value ref = (Value) map.get(key);
                    // The local copy keeps the referent strongly reachable while the method runs.
                    object = (null == ref) ? null : ref.get();
                    // If a gc happened, make sure all the bogus objects are removed
                    // from the map.
                    clearQueue();
                    if (null == object) {
                        if (null != ref) {
                            map.remove(key);
                        }
                        Object keyRef = keyWrapper.wrap(key);
                        // The factory runs under the map lock. It is called at most once per
                        // absent or collected key, and other accesses wait for it.
                        object = valueFactory.create();
                        // Registered with the queue, so once its referent is collected clearQueue
                        // removes the entry.
                        ref = new Value(object, keyRef, queue);
                        map.put(key, ref);
                    }
                }
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                synchronized (map) {
                    map.clear();
                }
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    result = map.isEmpty();
                }
                // May be false while only cleared, not yet purged, entries remain.
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;
            /**
             * Reference queue associated with the cache.
             */
            private final ReferenceQueue queue;
            /**
             * The object factory used to create values.
             */
            private final ObjectFactory valueFactory;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;
        }
    }

    /**
     * Weak is a private static final class implementing CacheFactory.
     * 
     * Used by {@link #WEAK WEAK} cache factory instance.
     * <p> It permits to create private implementation of the Cache interface: 
     * for example, {@link com.ibm.jtc.orb.map.CacheFactories.Weak.FutureCacheImpl
     *  FutureCacheImpl} and {@link com.ibm.jtc.orb.map.CacheFactories.Weak.ObjectCacheImpl
     * ObjectCacheImpl}.
     *
     * @category Cache,ObjectFactory
     */
    private static final class Weak implements CacheFactory {
        /**
         * Stateless shared instance. Every create call returns a new cache with its own map and
         * queue.
         */
        public static final Weak INSTANCE = new Weak();

        /**
         * Create a FutureCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map.
         * @return the container of the newly created cache
         */
        public final Cache create(MapFactory mapFactory) {
            return new FutureCacheImpl(mapFactory);
        }
        /**
         * Create a ObjectCacheImpl Cache associated with a newly created Map (created from the mapFactory).
         * 
         * @param mapFactory factory used to create the Cache associated map
         * @param valueFactory the associated valueFactory
         * @return the container of the newly created Cache
         */
        public final Cache create(MapFactory mapFactory, ObjectFactory valueFactory) {
            return new ObjectCacheImpl(mapFactory, valueFactory);
        }

        /**
         * FutureCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Each instance of this class is a container for Future objects.
         * A Future object is associated with a map instance which remembers the value the associated map
         * is going to contain. Access is synchronized on the associated map.
         * 
         * <p> get(Object) returns the Object associated with the key:
         * - if the map contains the entry ({@link java.util.Map Map} interface), the instance is returned.
         * - else a Future object is created, and registered with the cache key.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class FutureCacheImpl implements Cache {
            /**
             * FutureImpl is a private inner class implementing FutureEntry.
             * 
             * It defines a FutureEntry container with a get(Object) method: 
             * - if the canonicalValue is null, it stores the value and return it.
             * - else (canonicalValue not null) it return the associated value (common to all threads) 
             * in the canonicalValue field. 
             * 
             * @category Cache,ObjectFactory,FutureObject
             */
            private static final class FutureImpl implements Cache.FutureEntry {
                /**
                 * If canonicalValue is not null, returns this value.
                 * Else :
                 * - stores its argument in canonicalValue value,
                 * - puts a new weak reference to this argument value 
                 * in the Map associated.
                 * 
                 * @param canonicalValue canonical value shared by threads
                 * @return the canonical Value  
                 */
                public Object get(Object canonicalValue) {
                    // The null check and the store run under the future's own lock, so exactly one
                    // caller fulfils it and the rest return its value.
                    synchronized (this) {
                        if (null != this.canonicalValue) {
                            return this.canonicalValue;
                        }
                        this.canonicalValue = canonicalValue;
                    }
                    // Built after the future's lock is released. The map lock is held only for the
                    // put, so the two locks are never held together.
                    Value miniContainer = new Value(canonicalValue, keyRef, queue);
                    synchronized (map) {
                        // Replaces the SimpleReference holding this future with a weak Value. The
                        // entry can now be cleared at the next collection once no caller holds the
                        // value.
                        map.put(key, miniContainer);
                    }
                    return canonicalValue;
                }
                /**
                 * Return the canonical value stored in this future object.
                 * 
                 * @return the canonical value previously set by the get(Object)
                 * or null if the get(Object) has not been called.
                 */
                public synchronized Object get() {
                    // Synchronized so a reader sees a value written under the same lock by
                    // get(Object).
                    return canonicalValue;
                }
                /**
                 * FutureImpl constructor.
                 * 
                 * @param key entry associated with this future object
                 * @param keyRef wrapped key
                 * @param map the Map containing this future Object 
                 * @param queue reference queue of the cache
                 */
                FutureImpl(Object key, Object keyRef, Map map, ReferenceQueue queue) {
                    this.key = key;
                    this.keyRef = keyRef;
                    this.map = map;
                    this.queue = queue;
                }
                
                /**
                 * Entry key.
                 */
                private final Object key;
                /**
                 * Reference queue of this FutureImpl.
                 */
                private final ReferenceQueue queue;
                /**
                 * Map containing this FutureImpl.
                 */
                private final Map map;
                /**
                 * Wrapped key of this FutureImpl.
                 */
                private final Object keyRef;
                /**
                 * Canonical value shared by threads.
                 */
                private Object canonicalValue = null;
            }

            /**
             * Common view of the entries held in the map.
             * 
             * - SimpleReference holds a pending future strongly
             * - Value holds a fulfilled value through a weak reference
             * 
             * @category Cache
             */
            private interface Reference {
                /**
                 * Returns this reference object's referent.
                 * 
                 * @return the object to which this reference refers, or null if this reference object has been 
                 * cleared.
                 */
                public Object get();
            }
            /**
             * SimpleReference is a private static final class implementing Reference interface.
             * 
             * A Reference implementation using a strong Java reference.
             * 
             * @category Cache,Java References
             */
            private static final class SimpleReference implements Reference {
                /**
                 * Never reports cleared. Only fulfilment, which replaces this entry with a Value,
                 * makes the key collectable.
                 */
                public Object get() {
                    return object;
                }
                /**
                 * SimpleReference constructor.
                 * 
                 * @param object to create the reference.
                 */
                SimpleReference(Object object) {
                    this.object = object;
                }
                /**
                 * Encapsulated object in the reference.
                 */
                private final Object object;
            }

            /**
             * Value is a WeakReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java References
             */
            private static final class Value extends WeakReference implements Reference {
                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the weak reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    // Queue registration lets clearQueue purge this entry after the weakly held
                    // value is collected.
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;
            }

            /**
             * Reference queue of this Cache.
             */
            private final ReferenceQueue queue;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;

            /**
             * FutureCacheImpl constructor.
             * 
             * @param mapFactory used to create the associated map.
             */
            FutureCacheImpl(MapFactory mapFactory) {
                super();
                map = mapFactory.create();
                keyWrapper = mapFactory.getKeyWrapper();
                queue = new ReferenceQueue();
            }

            /**
             * For each value in the queue, remove the associated object (value) from the map.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Runs only from get, with the map lock held. Only Values are registered with the
                // queue, so the cast holds.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }

            /**
             * Obtain the Object associated with the key from the map associated with the cache.
             * If this Object does not exist, the key and its associated future object are put to the map.
             * 
             * @param key
             * @return the key future object
             */
            public Object get(Object key) {
                Object object;
                synchronized (map) {
                    // Pending entries are SimpleReferences and fulfilled ones are weak Values,
                    // both read through the Reference interface.
                    Reference ref = (Reference) map.get(key);
                    // The local copy keeps the referent strongly reachable for the rest of the
                    // call.
                    object = (null == ref) ? null : ref.get();
                    // If a gc happened, make sure all the bogus objects are removed
                    // from the map.
                    clearQueue();
                    if (null == object) {
                        if (null != ref) {
                            // Removes the cleared Value before a new future replaces it, both
                            // under the map lock.
                            map.remove(key);
                        }
                        Object keyRef = keyWrapper.wrap(key);
                        object = new FutureImpl(key, keyRef, map, queue);
                        // create an immortal reference which will be replaced
                        // when the future is fulfilled.
                        Reference miniContainer = new SimpleReference(object);
                        // The SimpleReference keeps the pending future strongly reachable, so it
                        // survives collections until fulfilled.
                        map.put(key, miniContainer);
                    }
                }
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                synchronized (map) {
                    for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                        Object element = ((Map.Entry) i.next()).getValue();
                        if (false == (element instanceof FutureCacheImpl.FutureImpl)) {
                            i.remove();
                        }
                    }
                }
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    // May be false while only cleared, not yet purged, entries remain.
                    result = map.isEmpty();
                }
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;
        }

        /**
         * ObjectCacheImpl is a private inner class implementing Cache.
         * 
         * <p> Missing values are created by the value factory and held in the map
         * through weak references. Access is synchronized on the map.
         * 
         * @category Cache,ObjectFactory
         */
        private static final class ObjectCacheImpl implements Cache {
            /**
             * Value is a WeakReference to a cached value, holding the wrapped key so that the
             * entry can be removed from the map once the reference has been enqueued.
             * 
             * @category Cache,Java References
             */
            private static final class Value extends WeakReference {


                /**
                 * Value constructor.
                 * 
                 * @param superValue the referent
                 * @param key wrapped key associated with the superValue
                 * @param queue that the weak reference instance will be added to
                 */
                Value(Object superValue, Object key, ReferenceQueue queue) {
                    super(superValue, queue);
                    this.keyRef = key;
                }
                /**
                 * The wrapped key.
                 */
                final Object keyRef;

            }

            /**
             * ObjectCacheImpl constructor.
             * 
             * @param valueFactory
             */
            ObjectCacheImpl(MapFactory factory, ObjectFactory valueFactory) {
                super();
                map = factory.create();
                keyWrapper = factory.getKeyWrapper();
                this.valueFactory = valueFactory;
                // Private to this cache, so clearQueue only sees this cache's Values.
                queue = new ReferenceQueue();
            }
 
            /**
             * For each value in the queue, remove the associated object (value) from the map.
             */
            private void clearQueue() {
                // Ensure the garbage collected cache objects are removed from
                // the map
                Value ref = null;
                // Runs only from get, with the map lock held. Only Values are registered with the
                // queue, so the cast holds.
                for (ref = (Value) queue.poll(); null != ref; ref = (Value) queue.poll()) {
                    Object key = keyWrapper.unwrap(ref.keyRef);
                    if (null != key) {
                        map.remove(key);
                    }
                }
            }
     
            /**
             * Get the object associated with the key from the map associated with the cache.
             * If this object does not exist, the key and its associated new built object are put to the map.
             * 
             * @param key
             * @return the object associated with this key
             */
            public Object get(Object key) {
                Object object;
                synchronized (map) {
                    // Every value in this map is a Value, so the cast holds.
                    Value ref = (Value) map.get(key);
                    // The local copy keeps the referent strongly reachable while the method runs.
                    object = (null == ref) ? null : ref.get();
                    // If a gc happened, make sure all the bogus objects are removed
                    // from the map.
                    clearQueue();
                    if (null == object) {
                        if (null != ref) {
                            map.remove(key);
                        }
                        Object keyRef = keyWrapper.wrap(key);
                        // The factory runs under the map lock, at most once per absent or
                        // collected key.
                        object = valueFactory.create();
                        // A weakly held value can be cleared once callers drop it, and a later get
                        // then builds a fresh one.
                        ref = new Value(object, keyRef, queue);
                        map.put(key, ref);
                    }
                }
                return object;
            }
            /**
             * Clear the cache.
             */
            public void clear() {
                synchronized (map) {
                    map.clear();
                }
            }
            /**
             * Test if the cache is empty.
             * 
             * @return true if the map associated with the cache is empty. 
             */
            public boolean isEmpty() {
                boolean result;
                synchronized (map) {
                    // May be false while only cleared, not yet purged, entries remain.
                    result = map.isEmpty();
                }
                return result;
            }
            /**
             * Map associated with the cache.
             */
            private final Map map;
            /**
             * Reference queue associated with the cache.
             */
            private final ReferenceQueue queue;
            /**
             * The object factory used to create values.
             */
            private final ObjectFactory valueFactory;
            /**
             * Wrapper used to wrap and unwrap keys.
             */
            private final ObjectWrapper keyWrapper;
        }
    }
}
