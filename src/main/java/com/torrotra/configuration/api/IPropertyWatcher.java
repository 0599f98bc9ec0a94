package com.torrotra.configuration.api;

/** Told by a configuration store when a watched property changes or the store closes. */
public interface IPropertyWatcher {
  void onPropertyChange(String value);

  void onConnectionClose();
}
