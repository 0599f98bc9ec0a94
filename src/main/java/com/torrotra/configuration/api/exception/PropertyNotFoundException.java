package com.torrotra.configuration.api.exception;

public class PropertyNotFoundException extends Exception {

  public PropertyNotFoundException(String message) {
    super(message);
  }

  public PropertyNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
