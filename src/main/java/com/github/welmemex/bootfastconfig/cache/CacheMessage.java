/*
 * The change notice that an L2Cache publishes through Redis after a put, evict or clear: which
 * cache and key changed (a null key stands for the whole cache), which instance sent it, and the
 * topic it went to. It is Serializable and a plain bean, so both JDK and JSON serializers carry it.
 */
package com.github.welmemex.bootfastconfig.cache;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CacheMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String cacheName;
    private Object key;
    private int sender;
    private String topic;
}
