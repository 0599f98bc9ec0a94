/*
 * Shared helpers for the file stores: key normalisation, and a fixed chain of plugins that
 * post-processes raw property values before callers see them.
 */
package com.torrotra.configuration.file;

import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.file.plugins.GoogleSecretManagerPlugin;
import com.torrotra.configuration.file.plugins.PropertiesPlugin;
import com.torrotra.configuration.file.plugins.TenantPlugin;

import java.util.ArrayList;
import java.util.List;

public final class FileUtils {

  /**
   * Filled once in the static block; the order matters because each plugin receives the previous
   * plugin's output, tenant first, then secret manager.
   */
  private static final List<PropertiesPlugin> PLUGINS = new ArrayList<>();

  static {
    PLUGINS.add(new TenantPlugin());
    PLUGINS.add(new GoogleSecretManagerPlugin());
  }

  public static final String DELIMITER = ".";

  private FileUtils() {}

  public static String sanitize(String propertyKey) {
    if(propertyKey == null){
      return null;
    }
    // Slashes become dots and everything is lower-cased, e.g. "App/Db/URL" becomes "app.db.url";
    // replaceAll takes a regex, and "/" has no special meaning there.
    return propertyKey.replaceAll("/", DELIMITER).toLowerCase();
  }

  public static String processValueWithPlugins(String inputValue) throws PropertyNotFoundException, ConfigurationException {
    String value = inputValue;
    for (final PropertiesPlugin p : PLUGINS) {
      // The value is threaded through every plugin in list order, and the last result is returned.
      value = p.handle(value);
    }
    return value;
  }
}
