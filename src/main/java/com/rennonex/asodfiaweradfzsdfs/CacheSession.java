package com.rennonex.asodfiaweradfzsdfs;

/**
 * A screen's session with the bound AudioCacheService. A screen holds it in one field for as long
 * as it is bound to the cache service and drops it (sets the field to null) when the connection
 * goes away; the screens keep nothing in it.
 */
public final class CacheSession {
}
