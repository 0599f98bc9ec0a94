package com.torrotra.configuration.api.store;

import java.util.Properties;

public final class DefaultProperties {

  private DefaultProperties() {}

  /** The store's address, e.g. the path of a configuration file. */
  public static String computeAddressFromProperties(Properties properties) {
    return properties.getProperty("address");
  }
}
