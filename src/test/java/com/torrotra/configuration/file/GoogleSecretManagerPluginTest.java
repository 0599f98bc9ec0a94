package com.torrotra.configuration.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrotra.configuration.api.store.IConfigurationStore;
import com.torrotra.tenant.TenantContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Runs the real client against stubs/secret-manager, started here as the README starts it. */
class GoogleSecretManagerPluginTest {

  @TempDir Path dir;

  @Test
  @Timeout(120)
  void secretReferenceReadsAsPayload() throws Exception {
    Path secret = dir.resolve("secrets/projects/demo/secrets/db-42/versions/1");
    Files.createDirectories(secret.getParent());
    Files.writeString(secret, "pa55");
    Process standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), "stubs/secret-manager/SecretManagerStandIn.java",
        dir.resolve("secrets").toString())
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start();
    try (BufferedReader standInOutput = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
        IConfigurationStore store = ConfigurationStoresTest.open(dir.resolve("app.yaml"),
            "db:\n  password: sm://projects/demo/secrets/db-<TENANT_ID>/versions/1\n"
                + "  user: sm://projects/demo/secrets/unknown/versions/1\n")) {
      assertNotNull(standInOutput.readLine(), "the stand-in did not start");
      // The tenant plugin runs first, so the secret's name may hold the tenant.
      TenantContext.setExternalPodId(42);
      assertEquals("pa55", store.getProperty("db.password").getValue());
      assertNull(store.getProperty("db.user").getValue());
    } finally {
      TenantContext.setExternalPodId(null);
      standIn.destroy();
      standIn.waitFor();
    }
  }
}
