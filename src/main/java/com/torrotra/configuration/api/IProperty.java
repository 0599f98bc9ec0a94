package com.torrotra.configuration.api;

/** A property read from a configuration store. */
public interface IProperty {
  String getValue();
}
