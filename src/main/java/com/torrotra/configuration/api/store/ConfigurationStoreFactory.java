package com.torrotra.configuration.api.store;

import java.util.Properties;

public final class ConfigurationStoreFactory {

  /** Implemented by each store plug-in; the configuration framework hands it its properties. */
  public interface IConfigurationStoreFactory {
    IConfigurationStore getImplementation(Properties initialProps);
  }
}
