/*
 * Reads the file with Jackson's ObjectMapper into a flat map whose keys join the namespace and the
 * nested object names with dots, then serves lookups and notifies registered watchers of changes.
 * The constructor loads the file and, only if that succeeds, registers a watch on the file's
 * parent directory and runs a FileWatcher on a single daemon thread that calls reload. reload
 * re-reads the file, compares the new map with a snapshot of the old one and notifies watchers of
 * keys whose value changed or disappeared. setProperty changes only the in-memory map and notifies
 * that key's watchers directly, and close notifies every watcher before tearing down the watch and
 * the thread.
 */
package com.torrotra.configuration.file;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link IConfigurationStore} implementation based on a file
 */
public class FileConfigurationStore implements IConfigurationStore {

  private static final Logger LOGGER = LoggerFactory.getLogger(FileConfigurationStore.class);
  private static final String DELIM = ".";

  /**
   * Single daemon thread that runs the file watch loop, so reload runs there concurrently with
   * readers on other threads.
   */
  private final ExecutorService executorService;
  private Map<String, Object> properties = new ConcurrentHashMap<>();
  private Map<String, List<IPropertyWatcher>> watchers = new ConcurrentHashMap<>();
  private ObjectMapper objectMapper = new ObjectMapper();
  private WatchService fileWatchService;
  private WatchKey watchKey;
  private File file;
  private String namespace;

  /**
   * Constructor
   *
   * @param namespace the namespace prepended to every property key
   * @param file the configuration file
   */
  public FileConfigurationStore(String namespace, File file) {
    ThreadFactory threadFactory = new ThreadFactory() {
      @Override
      public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "FileConfigurationStore-Watcher");
        thread.setDaemon(true);
        return thread;
      }
    };
    executorService = Executors.newSingleThreadExecutor(threadFactory);
    this.file = file;
    // The namespace is translated and ends with the delimiter, so "app/db" becomes "app.db." and a
    // file key "host" is stored as "app.db.host".
    this.namespace = translate(namespace) + DELIM;
    // If the first load fails, no watch is registered, so later edits to the file are never picked
    // up.
    if (loadMapFromFile()) {
      watchFile();
    }
  }

  private void watchFile() {
    try {
      Path parentPath = file.toPath().toAbsolutePath().getParent();
      fileWatchService = parentPath.getFileSystem().newWatchService();
      watchKey = parentPath.register(fileWatchService, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_CREATE);
      LOGGER.info("Registered file watch at path {} with watch key {}",
          parentPath.toString(),
          watchKey.toString());
      executorService.submit(new FileWatcher(fileWatchService, this::reload)::watchFile);
    } catch (IOException e) {
      LOGGER.error("Could not create watch service for config file:", e);
      // A failure to register the watch escapes the constructor as an unchecked exception, so the
      // store is never created.
      throw new RuntimeException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private boolean loadMapFromFile() {
    try {
      // Only top-level values that are JSON objects are flattened; numbers, lists and nulls go
      // through String.valueOf, so a JSON null is stored as the text "null".
      Map<String, ?> configurationMap = objectMapper.readValue(file, new TypeReference<Map<String, ?>>(){});
      Map<String, Object> loaded = new ConcurrentHashMap<>(configurationMap.size());
      for (String key : configurationMap.keySet()) {
        Object entry = configurationMap.get(key);
        if (entry instanceof Map) {
          // For example {"db":{"host":"h"}} under namespace "app." recurses with prefix "app.db"
          // and stores "app.db.host" -> "h".
          loadMapEntry((Map) entry, namespace+key, loaded);
        } else {
          loaded.put(namespace+key, String.valueOf(entry));
        }
      }
      // Swapped in only when filled, so readers never see a partly loaded map.
      properties = loaded;
      return true;
    } catch (IOException e) {
      LOGGER.error("Could not read config file:", e);
      // On failure the previous map stays in place, so a reload after a bad read finds no
      // differences and notifies nobody.
      return false;
    }
  }

  @SuppressWarnings("unchecked")
  private void loadMapEntry(Map<String, ?> entry, String keyPrefix, Map<String, Object> props) {
    for (String key : entry.keySet()) {
      Object obj = entry.get(key);
      if (obj instanceof Map) {
        loadMapEntry((Map<String, ?>) obj, keyPrefix + DELIM + key, props);
      } else {
        props.put(keyPrefix + DELIM + key, String.valueOf(obj));
      }
    }
  }

  void reload() {
    // The copy's entry set is pruned by removeAll below, so the live map is never modified by the
    // comparison.
    Map<String, Object> oldValues = new ConcurrentHashMap<>(properties);
    loadMapFromFile();

    Set<Entry<String, Object>> oldEntries = oldValues.entrySet();
    Set<Entry<String, Object>> newEntries = properties.entrySet();

    // what remains are the entries whose value changed or that were removed
    oldEntries.removeAll(newEntries);

    for (Entry<String, Object> oldEntry : oldEntries) {
      List<IPropertyWatcher> iPropertyWatchers = watchers.get(oldEntry.getKey());
      if (iPropertyWatchers == null) {
        continue;
      }
      for (IPropertyWatcher iPropertyWatcher : iPropertyWatchers) {
        // For a key removed from the file the lookup returns null, so its watchers receive null.
        iPropertyWatcher.onPropertyChange((String) properties.get(oldEntry.getKey()));
      }
    }
  }

  @Override
  public Map<String, String> getMap(String propertyKey) {
    // With namespace "app." and key "db" the root is "app.db.", so "app.db.pool.size" is returned
    // under "pool.size".
    String root = translate(namespace + propertyKey + DELIM);
    Map<String, String> ret = new HashMap<>();
    for (String k : this.properties.keySet()) {
      if (k.startsWith(root)) {
        String baseK = k.replace(root, "");
        ret.put(baseK, (String) this.properties.get(k));
      }
    }
    return ret;
  }

  @Override
  public IProperty getProperty(String propertyKey) throws PropertyNotFoundException {
    // Existence is checked once, when the property is created; later reads are live and return
    // null if a reload removed the key.
    return new FileProperty(translate(namespace + propertyKey));
  }

  @Override
  public boolean containsProperty(String propertyKey) {
    // Existence is tested by building a FileProperty and catching its not-found exception.
    try {
      new FileProperty(translate(namespace + propertyKey));
      return true;
    } catch (PropertyNotFoundException ex) {
      return false;
    }
  }
  
  private String translate(String key) {
    // Every '/' is replaced, not just the first, so "a/b/c" becomes "a.b.c".
    if (key.contains("/")) {
      return key.replace('/', '.');
    }
    
    return key;
  }

  /**
   * Add a property or modify an existing property. The namespace will be prepended to the key.
   * Keys with '/' delimiters are translated to Properties-friendly '.' delimiters.
   *
   * @param propertyKey property key
   * @param value property value
   */
  public void setProperty(String propertyKey, String value) {
    // The value is not written to the file, and the next reload replaces the whole map with the
    // file's contents, dropping it.
    String namespacedKey = translate(namespace + propertyKey);
    this.properties.put(namespacedKey, value);
    if (watchers.containsKey(namespacedKey)) {
      List<IPropertyWatcher> propertyWatchers = watchers.get(namespacedKey);
      for (IPropertyWatcher propertyWatcher : propertyWatchers) {
        propertyWatcher.onPropertyChange(value);
      }
    }
  }

  @Override
  public void setProperty(String propertyKey, Map<String, String> value) {
    // Only the prefix is translated here; the namespace is added by the single-value overload for
    // each entry.
    String translatedKeyPrefix = translate(propertyKey);
    for (Entry<String, String> key : value.entrySet()) {
      setProperty(translatedKeyPrefix+ DELIM +key.getKey(), key.getValue());
    }
  }

  @Override
  public void watchProperty(String propertyKey, IPropertyWatcher watcher) {
    String namespacedKey = translate(namespace + propertyKey);
    List<IPropertyWatcher> propertyWatchers = watchers.get(namespacedKey);
    if (propertyWatchers == null) {
      // Created on first registration; a copy-on-write list lets notification loops iterate while
      // new watchers are added.
      propertyWatchers = new CopyOnWriteArrayList<>();
      watchers.put(namespacedKey, propertyWatchers);
    }
    propertyWatchers.add(watcher);
  }

  @Override
  public boolean isHealthy() {
    // Reports healthy even when the initial load failed and no watch is running.
    return true;
  }

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public void close() throws Exception {
    for (Entry<String, List<IPropertyWatcher>> entry : watchers.entrySet()) {
      for (IPropertyWatcher watcher : entry.getValue()) {
        // Watchers are told about the close before the watch is cancelled, while the store can
        // still answer lookups.
        watcher.onConnectionClose();
      }
    }
    if (watchKey != null && watchKey.isValid()) {
      LOGGER.info("Cancelling watch key {}", watchKey.toString());
      watchKey.cancel();
    }
    if (fileWatchService != null) {
      LOGGER.info("Closing file watch service");
      fileWatchService.close();
    }
    // shutdownNow interrupts the watch thread, which is why the watch service is closed first.
    executorService.shutdownNow();
  }

  /**
   * Inner class that reads the enclosing store's current map, so each value it returns reflects
   * the most recent load or set.
   */
  private class FileProperty implements IProperty {

    private final String key;

    private FileProperty(String key) throws PropertyNotFoundException {
      this.key = key;
      if (!properties.containsKey(key)) {
        throw new PropertyNotFoundException("Property [" + key + "] is missing in file store.");
      }
    }

    @Override
    public String getValue() {
      return (String) properties.get(key);
    }
  }
}
