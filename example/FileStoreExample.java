import com.torrotra.configuration.api.exception.PropertyNotFoundException;
import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.configuration.file.FileConfigurationStoreFactory;
import com.torrotra.tenant.TenantContext;

import java.util.Properties;

/**
 * Does the part of the configuration framework that loads this plug-in: hands the factory its
 * properties and reads the keys given on the command line.
 *
 * <p>Usage: java -Dtenant=N FileStoreExample.java FILE NAMESPACE KEY...
 */
public class FileStoreExample {

  public static void main(String[] args) throws Exception {
    Properties properties = new Properties();
    properties.setProperty("address", args[0]);
    properties.setProperty("namespace", args[1]);
    if (System.getProperty("tenant") != null) {
      TenantContext.setExternalPodId(Integer.valueOf(System.getProperty("tenant")));
    }
    try (IConfigurationStore store = new FileConfigurationStoreFactory().getImplementation(properties)) {
      System.out.println(store.getName() + " healthy=" + store.isHealthy());
      for (int i = 2; i < args.length; i++) {
        try {
          System.out.println(args[i] + " = " + store.getProperty(args[i]).getValue());
        } catch (PropertyNotFoundException e) {
          System.out.println(args[i] + ": " + e.getMessage());
        }
      }
    }
  }
}
