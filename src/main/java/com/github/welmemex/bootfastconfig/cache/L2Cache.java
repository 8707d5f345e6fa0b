/*
 * A two-level cache that places a first cache in front of a second cache; both are Spring Cache
 * instances. Reads check the first level, then the second, and copy any second-level hit into the
 * first. Writes and evictions update the second level and then the first, and after that publish a
 * CacheMessage through the supplied consumer. When another instance receives that message through
 * clearCache, it drops its own first-level entries; the sending instance is recognised by its
 * hashCode and skipped.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.support.AbstractValueAdaptingCache;

/**
 * 
 * @ClassName:  L2Cache   
 * @Description:2级缓存
 */
public class L2Cache  extends AbstractValueAdaptingCache {
    private static final Logger log = LoggerFactory.getLogger(L2Cache.class);
    /**
     * 缓存名
     */
    private String name;
    /**
     * 1级缓存
     */
    private Cache cache1 ;
    /**
     * 2级缓存
     */
    private Cache cache2 ;

    private String topic;

    /**
     * A single monitor for all keys: it serialises loading in get(key, loader) and putIfAbsent on
     * this instance, so concurrent misses call the loader only once, but it does nothing to
     * coordinate separate instances.
     */
    private Object lock = new Object();
    
    private Consumer<CacheMessage> eventPublisher;

	protected L2Cache(boolean allowNullValues) {
		super(allowNullValues);

	}
	
	/**
	 * Null values are allowed (super(true)), so toStoreValue turns a null into the adapter's null
	 * marker instead of rejecting it.
	 */
	public L2Cache(String name, String topic, Cache cache1,Cache cache2, Consumer<CacheMessage> eventPublisher) {
        super(true);
        this.topic = topic;
		this.name = name;
        this.cache1 = cache1;
        this.cache2 = cache2;
        this.eventPublisher = eventPublisher;
    }
	

	@Override
	public String getName() {
		return this.name;
	}
	
	/**
	 * 返回原始的容器。此处为本容器，不使用其它的容器缓存，使用第三方就是它们的类型。 这里是容器本身。
	 */
	@Override
	public Object getNativeCache() {
		return this;
	}
	  

	/**
	 * 加载数据到缓存中，如果已经存在直接返回。如果不存在，就通过loader加载数据， 并将数据缓存后再返回。
	 *
	 * 注意该方法的线程安全性！
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(Object key, Callable<T> valueLoader) {
		
		Object value = lookup(key);
        if(value != null) {
            return (T) value;
        }
        
        synchronized (lock) {
            // The lookup is repeated under the lock because another thread may have loaded the
            // value while this one was waiting.
            value = lookup(key);
            if(value != null) {
                return (T) value;
            }
            
            try {
                value = valueLoader.call();
            } catch (Exception ex) {
                // A loader failure is wrapped in Spring's ValueRetrievalException, and nothing is
                // stored in either level.
                throw new ValueRetrievalException(key, valueLoader, ex);
            }
            
            Object storeValue = toStoreValue(value);
            put(key, storeValue);
            return (T) value;
        }
	}

	@Override
	public void put(Object key, Object value) {

		// 如果不允许为空，则调用清除缓存
        if (!super.isAllowNullValues() && value == null) {
            // When nulls are disallowed, putting null acts as an eviction, which also publishes a
            // message.
            this.evict(key);
            return;
        }

        cache2.put(key, value);
        cache1.put(key, value);

        // 发布缓存变更消息
        eventPublisher.accept(getCacheMessage(key));
       
	}
	
	private CacheMessage getCacheMessage(Object key) {
		// The sender field is this instance's identity hashCode; clearCache compares against it to
		// ignore the instance's own messages.
		return new CacheMessage(name, key, this.hashCode(), topic);
	}

	/**
	 * 如果缓存中不存在，就放到redis中
	 */
	@Override
	public ValueWrapper putIfAbsent(Object key, Object value) {
        ValueWrapper valueWrapper = null;
        Object prevValue = null;
        synchronized (lock) {
            // Presence is judged by the second level alone, and an entry holding a null value
            // still counts as absent.
            valueWrapper = cache2.get(key);
            if(valueWrapper != null) {
                prevValue = valueWrapper.get();
            }

            if(prevValue == null) {
                valueWrapper = cache2.putIfAbsent(key, value);
                // A message is published, and the first level is overwritten with the given value,
                // whatever the second level's putIfAbsent returns.
                eventPublisher.accept(getCacheMessage(key));
                cache1.put(key, toStoreValue(value));
            }
        }
        
        // Returns the existing wrapper when a value was present, and otherwise the wrapper
        // returned by the second level's putIfAbsent.
        return valueWrapper;
	}

	/**
	 * 从缓存中移除
	 */
	@Override
	public void evict(Object key) {
		// 删除第二级缓存
        cache2.evict(key);
        // 删除第一级缓存
        cache1.evict(key);
        eventPublisher.accept(getCacheMessage(key));
        
	}

	@Override
	public void clear() {
		cache2.clear();
        cache1.clear();
        // A null key in the message stands for the whole cache; on receiving instances, clearLocal
        // turns it into a full clear of the first level.
        eventPublisher.accept(getCacheMessage(null));
	}
	
	protected Object lookup(Object key) {

		Object value = null;
		ValueWrapper valueWrapper = cache1.get(key);
		if (valueWrapper != null) {
			value = valueWrapper.get();
		}

		if (value != null) {
			log.debug("get cache from ehcache, the key is : {}", key);
			return value;
		}

		valueWrapper = cache2.get(key);
		if (valueWrapper != null) {
			value = valueWrapper.get();
		}
		
		if (value != null) {
			log.debug("get cache from redis and put in ehcache, the key is : {}", key);
			// A second-level hit is copied into the first level so that the next read of this key
			// is served locally.
			cache1.put(key, value);
		}

		// Null when neither level holds a non-null value for the key.
		return value;
	}


    /**
     * 清理本地缓存
     *
     * @param key
     */
    private void clearLocal(Object key) {
        log.debug("clear local cache, the key is : {}", key);
        if (key == null) {
            cache1.clear();
        } else {
            cache1.evict(key);
        }
    }


	public void clearCache(CacheMessage cacheMessage) {
		// 清除本地缓存
		if (name.equals(cacheMessage.getCacheName()) && this.hashCode() != cacheMessage.getSender()) {
			clearLocal(cacheMessage.getKey());
		}
	}

}
