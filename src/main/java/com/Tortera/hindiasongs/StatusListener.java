/*
 * A single-method interface, so a lambda can implement it, as the tests do.
 */
package com.Tortera.hindiasongs;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState newStatus);
}
