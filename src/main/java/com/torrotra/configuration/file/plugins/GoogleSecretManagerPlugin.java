package com.torrotra.configuration.file.plugins;

import com.google.api.gax.rpc.ApiException;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;

import java.io.IOException;

public class GoogleSecretManagerPlugin implements PropertiesPlugin {

  private static final String PREFIX = "sm://";

  @Override
  public String handle(String value) throws ConfigurationException, PropertyNotFoundException {

    if (value != null && value.startsWith(PREFIX)) {
      String secretId = value.replaceFirst("^" + PREFIX, "");

      // Each call opens its own client, and try-with-resources closes it.
      try (SecretManagerServiceClient client = SecretManagerServiceClient.create()) {
        return client.accessSecretVersion(secretId).getPayload().getData().toStringUtf8();
      } catch(IOException ex) {
        throw new ConfigurationException("Unable to create client for GCP Secret Manager", ex);
      } catch(ApiException ex) {
        // A failure to create the client is a configuration error, while a failing API call is
        // reported as a missing property.
        throw new PropertyNotFoundException("Unable to get Secret from GCP Secret Manager", ex);
      }
    } else {
      return value;
    }
  }
}
