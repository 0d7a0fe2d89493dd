// Stand-in for authlib's PropertyMap: several properties under each name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only put and get are offered here, whereas authlib's PropertyMap is a Guava Multimap with the
 * full set of multimap methods.
 */
public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public boolean put(String key, Property value) { return map.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }

    public List<Property> get(String key) { return map.getOrDefault(key, List.of()); }
}
