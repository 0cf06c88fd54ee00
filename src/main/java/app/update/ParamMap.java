/*
 * Mutable parameter map that can only be built through empty() or copyOf(), each backed by a fresh
 * ArrayMap.
 */
package app.update;

import android.util.ArrayMap;

import java.util.Map;

public class ParamMap extends BaseParamMap
{
  private ParamMap(Map<String, Object> entries) {
    super(entries);
  }

  public static ParamMap empty() {
    return new ParamMap(new ArrayMap<>());
  }

  /**
   * Copies key by key through keys() and getValue(), so later changes to source do not reach the
   * copy's map.
   */
  public static ParamMap copyOf(BaseParamMap source) {
    Map<String, Object> entries = new ArrayMap<>();
    for (String key : source.keys())
      entries.put(key, source.getValue(key));
    return new ParamMap(entries);
  }

  /**
   * Does nothing when either backing map is null; keys already present are overwritten by the
   * source's values.
   */
  public void putAll(BaseParamMap source) {
    if (map == null || source.map == null)
      return;
    map.putAll(source.map);
  }

  public void put(String key, Object value) {
    map.put(key, value);
  }
}
