/*
 * Holds a JSON config file as a flat map from namespace-prefixed, dotted, lower-cased keys to
 * string values, and keeps it current through a FileWatcher that calls reload. Loading parses the
 * file into nested maps and flattens them. Reload compares the old and new maps and notifies the
 * watchers registered on each changed key. Lookups, map extraction and watch registration all add
 * the namespace and sanitize, so callers pass keys relative to the namespace. Values read through
 * JsonProperty pass through the FileUtils plugin chain.
 */
package com.torrotra.configuration.file;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonConfigurationStore implements IConfigurationStore, Reloadable {

  private static final Logger LOGGER = LoggerFactory.getLogger(JsonConfigurationStore.class);

  private FileWatcher fileWatcher;

  protected Map<String, Object> properties = new ConcurrentHashMap<>();
  /**
   * Keyed by the full namespaced, sanitized key; copy-on-write lists let reload and setProperty
   * iterate while other threads add watchers.
   */
  protected Map<String, List<IPropertyWatcher>> watchers = new ConcurrentHashMap<>();

  protected ObjectMapper objectMapper = new ObjectMapper();
  protected File file;
  protected String namespace;

  public JsonConfigurationStore() {}

  public JsonConfigurationStore(String namespace, File file) {
    this.file = file;
    // With a null namespace, string concatenation makes the prefix the literal "null.".
    this.namespace = FileUtils.sanitize(namespace) + ".";
    // The watcher starts only if the first load succeeded, so a store built on an unreadable file
    // stays empty and is never reloaded.
    if (loadMapFromFile()) {
      fileWatcher = new FileWatcher(this, file);
      fileWatcher.startFileWatch();
    }
  }

  protected boolean loadMapFromFile() {
    try {
      // The top level must be a JSON object; an array or scalar fails mapping with an IOException
      // subtype, and the current map is kept.
      Map<String, ?> configurationMap = objectMapper.readValue(file, new TypeReference<Map<String, ?>>(){});
      final Map<String, Object> loaded = new ConcurrentHashMap<>(configurationMap.size());
      for(final String key: configurationMap.keySet()) {
        readValue(key, configurationMap.get(key), loaded);
      }
      // Swapped in only when filled, so readers never see a partly loaded map.
      properties = loaded;
      return true;
    } catch (IOException e) {
      LOGGER.error("Could not read config file: {}", e.getMessage());
      return false;
    }
  }

  /**
   * Handles top-level keys: objects recurse with the namespaced key as prefix, and anything else,
   * arrays included, is stored through String.valueOf, e.g. {"Db":{"Url":"x"}} under namespace
   * "app." yields app.db.url = "x", and a JSON null yields "null".
   */
  protected void readValue(String key, Object entry, Map<String, Object> props) throws IOException {
    if (entry instanceof Map) {
      loadMapEntry((Map<String, Object>) entry, this.namespace + key, props);
    } else {
      props.put(FileUtils.sanitize(namespace + key), String.valueOf(entry));
    }
  }

  protected void loadMapEntry(
      Map<String, ?> entry, String keyPrefix, Map<String, Object> props) {
    for (final String key : entry.keySet()) {
      Object obj = entry.get(key);
      if (obj instanceof Map) {
        loadMapEntry((Map<String, Object>) obj, keyPrefix + "." + key, props);
      } else {
        props.put(FileUtils.sanitize(keyPrefix + "." + key), String.valueOf(obj));
      }
    }
  }

  @Override
  public void reload() {
    LOGGER.info("Loading config from file {}", file.getAbsolutePath());
    // Snapshot taken before loading; if the load fails, properties is unchanged and the comparison
    // finds nothing to report.
    Map<String, Object> oldValues = new ConcurrentHashMap<>(properties);
    loadMapFromFile();
    // oldEntries is a live view of oldValues, so the placeholders added next show up in it, and
    // removeAll edits oldValues itself.
    Set<Map.Entry<String, Object>> oldEntries = oldValues.entrySet();
    Set<Map.Entry<String, Object>> newEntries = properties.entrySet();
    // A key new in the file is set against a placeholder that equals no value, so it stays as changed.
    properties.keySet().forEach(key -> oldValues.putIfAbsent(key, new Object()));

    // Leaves only entries whose key or value changed, including keys now removed or added.
    oldEntries.removeAll(newEntries);

    for (Map.Entry<String, Object> oldEntry : oldEntries) {
      List<IPropertyWatcher> iPropertyWatchers = watchers.getOrDefault(oldEntry.getKey(), Collections.emptyList());
      for (IPropertyWatcher iPropertyWatcher : iPropertyWatchers) {
        // For a key removed from the file, the new map has no entry, so watchers receive null.
        iPropertyWatcher.onPropertyChange((String) properties.get(oldEntry.getKey()));
      }
    }
  }

  /**
   * Returns every key under propertyKey with the prefix stripped, e.g. under namespace "app.",
   * getMap("db") over app.db.url and app.db.pool.max gives url and pool.max; values are raw,
   * without the plugin chain.
   */
  public Map<String, String> getMap(String propertyKey) {
    String root = FileUtils.sanitize(namespace + propertyKey + ".");
    Map<String, String> ret = new HashMap<>();

    for (Map.Entry<String, Object> e : properties.entrySet()) {
      String k = e.getKey();
      if (k.startsWith(root)) {
        String baseK = k.replace(root, "");
        ret.put(baseK, (String) properties.get(k));
      }
    }

    return ret;
  }

  public IProperty getProperty(String propertyKey) throws PropertyNotFoundException {
    // Throws at once if the key is absent; the returned property reads the current map on each
    // getValue.
    return new JsonProperty(FileUtils.sanitize(namespace + propertyKey));
  }

  public boolean containsProperty(String propertyKey) {
    return properties.containsKey(FileUtils.sanitize(namespace + propertyKey));
  }

  /**
   * Changes only the in-memory map, and the next load from the file replaces it.
   */
  public void setProperty(String propertyKey, String value) {
    String namespacedKey = this.namespace + FileUtils.sanitize(propertyKey);
    properties.put(namespacedKey, value);

    if (watchers.containsKey(namespacedKey)) {
      for (IPropertyWatcher watcher : watchers.get(namespacedKey)) {
        watcher.onPropertyChange(value);
      }
    }
  }

  /**
   * Each entry becomes propertyKey.entryKey, e.g. ("db", {url=x}) sets db.url to x and notifies
   * its watchers.
   */
  public void setProperty(String propertyKey, Map<String, String> value) {
    for (Map.Entry<String, String> key : value.entrySet()) {
      setProperty(propertyKey + "." + key.getKey(), key.getValue());
    }
  }

  public void watchProperty(String propertyKey, IPropertyWatcher watcher) {
    String namespacedKey = FileUtils.sanitize(namespace + propertyKey);
    watchers.computeIfAbsent(namespacedKey, k -> new CopyOnWriteArrayList<IPropertyWatcher>()).add(watcher);
  }

  public boolean isHealthy() {
    return true;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  public File getFile() {
    return file;
  }

  @Override
  public void close() throws Exception {
    // Every registered watcher is told the connection closed before file watching stops.
    for (Map.Entry<String, List<IPropertyWatcher>> entry : watchers.entrySet()) {
      for (IPropertyWatcher watcher : entry.getValue()) {
        watcher.onConnectionClose();
      }
    }

    if (fileWatcher != null) {
      fileWatcher.close();
    }
  }

  private class JsonProperty implements IProperty {

    private final String key;

    private JsonProperty(String key) throws PropertyNotFoundException {
      this.key = key;

      if (!properties.containsKey(key)) {
        throw new PropertyNotFoundException(
            "Property ["
                + key
                + "] is missing in json file store ("
                + file.getAbsolutePath()
                + ")");
      }
    }

    @Override
    public String getValue() {
      try {
        // A plugin failure is logged and returned as null rather than thrown.
        return FileUtils.processValueWithPlugins((String) properties.get(key));
      } catch (PropertyNotFoundException | ConfigurationException e) {
        LOGGER.error("Unable to process YamlProperty for key: " + key, e);
        return null;
      }
    }
  }
}
