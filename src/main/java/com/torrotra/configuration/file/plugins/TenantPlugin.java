/*
 * Replaces every <TENANT_ID> placeholder in a property value with the external pod id from
 * TenantContext, so db_<TENANT_ID> with id 42 becomes db_42. Null and values without the
 * placeholder pass through unchanged.
 */
package com.torrotra.configuration.file.plugins;

import com.torrotra.configuration.api.exception.ConfigurationException;
import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.tenant.TenantContext;

public class TenantPlugin  implements PropertiesPlugin {

  private static final String TENANT_PLACEHOLDER = "<TENANT_ID>";

  @Override
  public String handle(String value) throws ConfigurationException, PropertyNotFoundException {

    if (value == null) {
      return null;
    }

    if (value.contains(TENANT_PLACEHOLDER)) {
      Integer tenantId = TenantContext.getExternalPodId();
      // A value that holds the placeholder while no id is set fails instead of being returned
      // unresolved.
      if (tenantId == null) {
        throw new ConfigurationException("TenantID not present in TenantContext");
      }
      return value.replaceAll(TENANT_PLACEHOLDER, String.valueOf(tenantId));
    }

    return value;
  }

}
