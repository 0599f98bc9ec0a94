/*
 * Chooses a configuration store for a file by its extension. A file whose extension is exactly
 * yaml gets the YAML store, and any other extension, json or not, gets the JSON store. The
 * properties overload reads the namespace, builds the file from the computed address and hands
 * both to the file overload.
 */
package com.torrotra.configuration.file;

import com.torrotra.configuration.api.store.ConfigurationStoreFactory;
import com.torrotra.configuration.api.store.DefaultProperties;
import com.torrotra.configuration.api.store.IConfigurationStore;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

public class FileConfigurationStoreFactory implements ConfigurationStoreFactory.IConfigurationStoreFactory {

  private static final String JSON_EXTENSION = "json";
  private static final String YAML_EXTENSION = "yaml";

  @Override
  public IConfigurationStore getImplementation(Properties initialProps) {
    return getImplementation(initialProps.getProperty("namespace"), new File(DefaultProperties.computeAddressFromProperties(initialProps)));
  }

  public IConfigurationStore getImplementation(String namespace, File file) {
    final String fileExtension = FilenameUtils.getExtension(file.getAbsolutePath());
    // The string match is exact and case-sensitive, so a .yml or .YAML file falls through to the
    // JSON store.
    switch(fileExtension) {
      case YAML_EXTENSION:
        return new YamlConfigurationStore(namespace, file);
      case JSON_EXTENSION:
      default:
        return new JsonConfigurationStore(namespace, file);
    }
  }
}
