package com.quavebex.lintangeati;

/**
 * Type of Audio612314's fetch task field, which belongs to the cache connection; nothing starts one.
 */
final class CacheFetchTask {
}
