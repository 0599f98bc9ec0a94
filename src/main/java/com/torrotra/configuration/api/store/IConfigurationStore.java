package com.torrotra.configuration.api.store;

import com.torrotra.configuration.api.IProperty;
import com.torrotra.configuration.api.IPropertyWatcher;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;

import java.util.Map;

/** A source of configuration properties. */
public interface IConfigurationStore extends AutoCloseable {

  IProperty getProperty(String propertyKey) throws PropertyNotFoundException, ConfigurationException;

  Map<String, String> getMap(String propertyKey);

  boolean containsProperty(String propertyKey) throws ConfigurationException;

  void setProperty(String propertyKey, String value) throws ConfigurationException;

  void setProperty(String propertyKey, Map<String, String> value) throws ConfigurationException;

  void watchProperty(String propertyKey, IPropertyWatcher watcher) throws ConfigurationException;

  boolean isHealthy();

  String getName();
}
