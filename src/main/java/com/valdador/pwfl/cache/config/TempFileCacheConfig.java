package com.valdador.pwfl.cache.config;

import lombok.Builder;

/**
 * Settings of a temp-file cache; it has none yet, entries stay until invalidated.
 */
@Builder
public class TempFileCacheConfig {
}
