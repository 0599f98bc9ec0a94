package com.torrotra.configuration.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.tenant.TenantContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/** Stores are made as the configuration framework makes them, through the factory, but for jsonStores(). */
class ConfigurationStoresTest {

  private static final String NESTED = "{\"Db\":{\"Host\":\"h\",\"Port\":5432},\"Dbx\":{\"Host\":\"x\"}}";

  @TempDir Path dir;

  static IConfigurationStore open(Path file, String content) throws IOException {
    Files.writeString(file, content);
    Properties properties = new Properties();
    properties.setProperty("namespace", "App");
    properties.setProperty("address", file.toString());
    return new FileConfigurationStoreFactory().getImplementation(properties);
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
      assertTrue(System.nanoTime() < end, "not reached within 10 seconds");
    }
  }

  @Test
  void factoryPicksStoreByExtension() throws Exception {
    for (String[] fileAndStore : new String[][] {
        {"a.yaml", "YamlConfigurationStore"}, {"a.json", "JsonConfigurationStore"},
        {"a.conf", "JsonConfigurationStore"}, {"a.yml", "JsonConfigurationStore"}}) {
      try (IConfigurationStore store = open(dir.resolve(fileAndStore[0]), "{}")) {
        assertEquals(fileAndStore[1], store.getName());
      }
    }
  }

  /** JSON is valid YAML, so both stores read the same content. */
  @ParameterizedTest
  @ValueSource(strings = {"app.json", "app.yaml"})
  void readsNestedKeysUnderNamespace(String fileName) throws Exception {
    try (IConfigurationStore store = open(dir.resolve(fileName), NESTED)) {
      assertTrue(store.isHealthy());
      assertEquals("h", store.getProperty("db.host").getValue());
      assertEquals("h", store.getProperty("db/host").getValue());
      assertEquals("5432", store.getProperty("Db.Port").getValue());
      assertEquals(Map.of("host", "h", "port", "5432"), store.getMap("db"));
      assertTrue(store.containsProperty("db.host"));
      assertFalse(store.containsProperty("db"));
      assertThrows(PropertyNotFoundException.class, () -> store.getProperty("db.user"));
    }
  }

  @Test
  void yamlStoreIsUnhealthyForInvalidYaml() throws Exception {
    try (IConfigurationStore store = open(dir.resolve("bad.yaml"), "db: [unclosed")) {
      assertFalse(store.isHealthy());
      assertThrows(PropertyNotFoundException.class, () -> store.getProperty("db"));
    }
  }

  @ParameterizedTest
  @ValueSource(strings = {"app.json", "app.yaml"})
  void setPropertyStoresValueAndNotifiesWatchers(String fileName) throws Exception {
    try (IConfigurationStore store = open(dir.resolve(fileName), NESTED)) {
      RecordingWatcher host = new RecordingWatcher();
      RecordingWatcher user = new RecordingWatcher();
      store.watchProperty("db.host", host);
      store.watchProperty("db/user", user);
      store.setProperty("Db.Host", "h2");
      store.setProperty("db", Map.of("user", "u"));
      assertEquals("h2", store.getProperty("db.host").getValue());
      assertEquals("u", store.getProperty("db.user").getValue());
      assertEquals(List.of("h2"), host.values);
      assertEquals(List.of("u"), user.values);
    }
  }

  @Test
  void jsonReloadNotifiesWatchersOfChangedAndRemovedKeys() throws Exception {
    Path file = dir.resolve("app.json");
    try (IConfigurationStore store = open(file, NESTED)) {
      RecordingWatcher host = new RecordingWatcher();
      RecordingWatcher port = new RecordingWatcher();
      RecordingWatcher other = new RecordingWatcher();
      store.watchProperty("db.host", host);
      store.watchProperty("db.port", port);
      store.watchProperty("dbx.host", other);
      Files.writeString(file, "{\"Db\":{\"Host\":\"new\"},\"Dbx\":{\"Host\":\"x\"}}");
      await(() -> host.values.contains("new") && port.values.contains(null));
      assertEquals("new", store.getProperty("db.host").getValue());
      assertThrows(PropertyNotFoundException.class, () -> store.getProperty("db.port"));
      assertEquals(List.of(), other.values);
    }
  }

  /** FileConfigurationStore is the earlier JSON store, which the factory does not hand out. */
  static Stream<BiFunction<String, File, IConfigurationStore>> jsonStores() {
    return Stream.of(JsonConfigurationStore::new, FileConfigurationStore::new);
  }

  @ParameterizedTest
  @MethodSource("jsonStores")
  void jsonStoresReadNullValuesFromBareFileNameAndReload(BiFunction<String, File, IConfigurationStore> store)
      throws Exception {
    Path file = Path.of("bare-name.json"); // no folder part: the working folder is watched
    Files.writeString(file, "{\"db\":{\"host\":\"h\",\"user\":null}}");
    try (IConfigurationStore opened = store.apply("app", file.toFile())) {
      RecordingWatcher host = new RecordingWatcher();
      opened.watchProperty("db.host", host);
      assertEquals("null", opened.getProperty("db.user").getValue());
      Files.writeString(file, "{\"db\":{\"host\":\"new\",\"user\":null}}");
      await(() -> host.values.contains("new"));
    } finally {
      Files.delete(file);
    }
  }

  @ParameterizedTest
  @MethodSource("jsonStores")
  void jsonStoresStartEmptyWhenFileIsUnreadable(BiFunction<String, File, IConfigurationStore> store)
      throws Exception {
    try (IConfigurationStore opened = store.apply("app", dir.resolve("missing.json").toFile())) {
      assertFalse(opened.containsProperty("db.host"));
      assertThrows(PropertyNotFoundException.class, () -> opened.getProperty("db.host"));
      opened.setProperty("db.host", "h");
      assertEquals("h", opened.getProperty("db.host").getValue());
    }
  }

  @Test
  void yamlReloadChangesValues() throws Exception {
    Path file = dir.resolve("app.yaml");
    try (IConfigurationStore store = open(file, "db:\n  host: old\n")) {
      Files.writeString(file, "db:\n  host: new\n");
      await(() -> "new".equals(value(store, "db.host")));
    }
  }

  @Test
  void tenantPlaceholderReadsAsTenantId() throws Exception {
    try (IConfigurationStore store = open(dir.resolve("app.json"), "{\"db\":{\"name\":\"db_<TENANT_ID>\"}}")) {
      TenantContext.setExternalPodId(42);
      assertEquals("db_42", store.getProperty("db.name").getValue());
      TenantContext.setExternalPodId(null);
      assertNull(store.getProperty("db.name").getValue());
    }
  }

  @Test
  void closeNotifiesWatchersAndStopsFileWatch() throws Exception {
    IConfigurationStore store = open(dir.resolve("app.json"), NESTED);
    RecordingWatcher host = new RecordingWatcher();
    RecordingWatcher port = new RecordingWatcher();
    store.watchProperty("db.host", host);
    store.watchProperty("db.port", port);
    assertTrue(watcherThreadRuns());
    store.close();
    assertTrue(host.closed && port.closed);
    await(() -> !watcherThreadRuns());
  }

  private static boolean watcherThreadRuns() {
    return Thread.getAllStackTraces().keySet().stream()
        .anyMatch(t -> t.getName().equals("FileConfigurationStore-Watcher"));
  }

  private static String value(IConfigurationStore store, String key) {
    try {
      return store.getProperty(key).getValue();
    } catch (Exception e) {
      return null;
    }
  }

  static class RecordingWatcher implements IPropertyWatcher {
    final List<String> values = new CopyOnWriteArrayList<>();
    volatile boolean closed;

    @Override
    public void onPropertyChange(String value) {
      values.add(value);
    }

    @Override
    public void onConnectionClose() {
      closed = true;
    }
  }
}
