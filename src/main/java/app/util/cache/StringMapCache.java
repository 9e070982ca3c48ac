/*
 * getCache returns the same static HashMap, with no locking, so all callers share and mutate one
 * process-wide map.
 */
package app.util.cache;

import java.util.HashMap;
import java.util.Map;

public final class StringMapCache {
   private static final Map<String, Map<String, Object>> cache = new HashMap<>();

   public static final Map getCache() {
      return cache;
   }
}
