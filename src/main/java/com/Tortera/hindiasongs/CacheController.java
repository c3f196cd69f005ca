package com.Tortera.hindiasongs;

/**
 * Marker for the object that controls the audio cache. AudioCacheService implements it.
 */
public interface CacheController
{
}
