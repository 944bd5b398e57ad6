/*
 * Declares a map interface extending j$.util.Map that adds raw-typed forEach and merge methods.
 */
package j$.util.concurrent;

import j$.util.Map;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public interface ConcurrentMap extends Map {
  void forEach(BiConsumer biConsumer);

  Object merge(Object obj, Object obj2, BiFunction biFunction);
}
