package j$.util;

/**
 * The raw map type that ConcurrentMap extends.
 */
public interface Map {
}
