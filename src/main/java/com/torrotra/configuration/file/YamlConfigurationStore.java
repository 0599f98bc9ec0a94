/*
 * Holds a YAML config file as a flat map from namespace-prefixed, dotted, lower-cased keys to
 * string values, with a health flag set by each load. The constructor loads once and starts a
 * FileWatcher only if that load worked, and each later change in the directory calls reload.
 * Reload writes into the existing map without notifying watchers, so keys removed from the file
 * remain; watchers fire only from setProperty. A failed load empties the map and marks the store
 * unhealthy.
 */
package com.torrotra.configuration.file;

import com.google.common.base.Strings;
import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfigurationStore implements IConfigurationStore, Reloadable {

  private static final Logger LOGGER = LoggerFactory.getLogger(YamlConfigurationStore.class);

  private final Map<String, List<IPropertyWatcher>> watchers = new ConcurrentHashMap<>();
  private final String namespace;
  private final File sourceFile;

  private Map<String, String> properties = new ConcurrentHashMap<>();
  /**
   * True after the last reload parsed the file, false after it failed.
   */
  private boolean healthy = false;
  private FileWatcher fileWatcher;

  public YamlConfigurationStore(final File file) {
    this("", file);
  }

  public YamlConfigurationStore(final String namespace, final File file) {
    this.sourceFile = file;
    // A null or empty namespace means no prefix, so keys stay as in the file apart from
    // sanitizing.
    this.namespace = Strings.isNullOrEmpty(namespace) ? "" : FileUtils.sanitize(namespace) + ".";
    this.reload();
    if (healthy) {
      fileWatcher = new FileWatcher(this, file);
      fileWatcher.startFileWatch();
    }
  }

  @Override
  public void reload() {
    try (InputStream in = Files.newInputStream(this.sourceFile.toPath())) {
      Map<String, Object> read =
          new Yaml().load(in);
      // An empty document loads as null; the map is left as it is, and the store is still marked
      // healthy.
      if (read != null) {
        processNode(properties, "", read);
      }
      healthy = true;
    } catch (ClassCastException | YAMLException | InvalidPathException | IOException e) {
      LOGGER.error("Unable to read yaml from file", e);
      healthy = false;
      // After a failure every lookup throws PropertyNotFoundException until a later reload
      // succeeds.
      this.properties = new ConcurrentHashMap<>();
    }
  }

  /**
   * prefix carries the sanitized path without the namespace, which is added only to the stored
   * key, e.g. {Db: {Url: x}} under namespace "app." stores app.db.url = "x"; lists and other
   * non-map values are stored through String.valueOf.
   */
  private void processNode(Map<String, String> fullContainer, String prefix, Map<String, Object> node) {
    for (final Map.Entry<String, Object> e : node.entrySet()) {
      final String sanitizedKey = FileUtils.sanitize(prefix.isEmpty() ? e.getKey() : (prefix + "." + e.getKey()));
      final String namespacedKey = namespace + sanitizedKey;

      if (e.getValue() instanceof Map) {
        processNode(fullContainer, sanitizedKey, (Map) e.getValue());
        continue;
      }
      //any other object is stored as String
      fullContainer.put(namespacedKey, String.valueOf(e.getValue()));
    }
  }

  @Override
  public IProperty getProperty(String propertyKey)
      throws PropertyNotFoundException, ConfigurationException {
    return new YamlProperty(FileUtils.sanitize(namespace + propertyKey));
  }

  @Override
  public Map<String, String> getMap(String propertyKey) {
    // Collects all keys under propertyKey with that prefix removed, e.g. db gives url for
    // app.db.url; values are raw, without the plugin chain.
    final String sanitizedProperty = FileUtils.sanitize(namespace + propertyKey + ".");

    final Map<String, String> map = new HashMap<>();
    for (final Map.Entry<String, String> e : properties.entrySet()) {
      final String k = e.getKey();
      if (k.startsWith(sanitizedProperty)) {
        final String baseK = k.replace(sanitizedProperty, "");
        map.put(baseK, properties.get(k));
      }
    }

    return map;
  }

  @Override
  public boolean containsProperty(String propertyKey) throws ConfigurationException {
    return properties.containsKey(namespace + FileUtils.sanitize(propertyKey));
  }

  @Override
  public void setProperty(String propertyKey, String value) throws ConfigurationException {
    // The change is in memory only; a later reload overwrites it only if the file has that key.
    final String sanitizedKey = namespace + FileUtils.sanitize(propertyKey);
    properties.put(sanitizedKey, value);

    for(final IPropertyWatcher pw : watchers.getOrDefault(sanitizedKey, Collections.emptyList())) {
      pw.onPropertyChange(value);
    }
  }

  @Override
  public void setProperty(String propertyKey, Map<String, String> value)
      throws ConfigurationException {
    for (final Map.Entry<String, String> e : value.entrySet()) {
      setProperty(propertyKey + "." + e.getKey(), e.getValue());
    }
  }

  @Override
  public void watchProperty(String propertyKey, IPropertyWatcher watcher)
      throws ConfigurationException {
    // Keyed the same way as setProperty, so a watcher on db.url fires when setProperty("db.url",
    // …) runs.
    this.watchers.computeIfAbsent(namespace + FileUtils.sanitize(propertyKey), k -> new ArrayList<>()).add(watcher);
  }

  @Override
  public boolean isHealthy() {
    return healthy;
  }

  @Override
  public String getName() {
    return this.getClass().getSimpleName();
  }

  @Override
  public void close() throws Exception {
    // Once cleared, any later getProperty call throws PropertyNotFoundException.
    properties.clear();
    if (fileWatcher != null) {
      fileWatcher.close();
    }
  }

  private class YamlProperty implements IProperty {
    private final String key;

    private YamlProperty(String key) throws PropertyNotFoundException {
      this.key = key;
      // Presence is checked only here; getValue reads the current map each time.
      if (key == null || !properties.containsKey(key)) {
        throw new PropertyNotFoundException(
            "Property ["
                + key
                + "] is missing in yaml file store ("
                + sourceFile.getAbsolutePath()
                + ")");
      }
    }

    @Override
    public String getValue() {
      try {
        // A plugin failure is logged and returned as null rather than thrown.
        return FileUtils.processValueWithPlugins(properties.get(key));
      } catch (PropertyNotFoundException | ConfigurationException e) {
        LOGGER.error("Unable to process YamlProperty for key: " + key, e);
        return null;
      }
    }
  }
}
