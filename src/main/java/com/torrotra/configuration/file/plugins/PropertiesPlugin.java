package com.torrotra.configuration.file.plugins;

import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;

/** Every module that wants to change the value of a property must implement this interface. */
@FunctionalInterface
public interface PropertiesPlugin {

  /**
   * Handle a property to change its value.
   *
   * @param value The property
   * @return The new property
   * @throws {@link com.torrotra.configuration.api.exception.ConfigurationException} the error
   *     while accessing the properties
   * @throws {@link com.torrotra.configuration.api.exception.PropertyNotFoundException} if a
   *     property is not found
   */
  String handle(String value) throws ConfigurationException, PropertyNotFoundException;
}
