// Stand-in for Google Cloud Secret Manager, which these machines cannot reach: a gRPC server of
// google.cloud.secretmanager.v1.SecretManagerService with AccessSecretVersion only, over TLS on
// port 443 of this machine. The payload of a secret version is the file at its name under the
// folder given, e.g. FOLDER/projects/demo/secrets/db-password/versions/1; NOT_FOUND when there is
// none. On start it writes to target/secret-manager the settings that point the unchanged client
// here: a self-signed key made with keytool (the server's key and the client's trust), a hosts
// file for secretmanager.localhost and a service-account file with a fresh key, the plain
// stand-in for Google's sign-in.
//
// Usage: java -cp CLASSPATH stubs/secret-manager/SecretManagerStandIn.java FOLDER

import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.protobuf.ByteString;
import io.grpc.Grpc;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;

public class SecretManagerStandIn {

  private static final String SERVICE = "google.cloud.secretmanager.v1.SecretManagerService";
  private static final Path SETTINGS = Path.of("target", "secret-manager");
  private static final String PASSWORD = "changeit";

  private static final MethodDescriptor<AccessSecretVersionRequest, AccessSecretVersionResponse> ACCESS =
      MethodDescriptor.<AccessSecretVersionRequest, AccessSecretVersionResponse>newBuilder()
          .setType(MethodDescriptor.MethodType.UNARY)
          .setFullMethodName(SERVICE + "/AccessSecretVersion")
          .setRequestMarshaller(ProtoUtils.marshaller(AccessSecretVersionRequest.getDefaultInstance()))
          .setResponseMarshaller(ProtoUtils.marshaller(AccessSecretVersionResponse.getDefaultInstance()))
          .build();

  public static void main(String[] args) throws Exception {
    final Path secrets = Path.of(args[0]);
    Files.createDirectories(SETTINGS);
    final Path keystore = SETTINGS.resolve("keystore.p12");
    Files.deleteIfExists(keystore);
    Process keytool = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keyalg", "RSA", "-alias", "secretmanager", "-dname", "CN=secretmanager.localhost",
        "-ext", "SAN=dns:secretmanager.localhost", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", keystore.toString(), "-storepass", PASSWORD).inheritIO().start();
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool could not make the server's key");
    }
    Files.writeString(SETTINGS.resolve("hosts"), "127.0.0.1 secretmanager.localhost localhost\n");

    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String privateKey = ("-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n").replace("\n", "\\n");
    Files.writeString(SETTINGS.resolve("credentials.json"), "{\"type\": \"service_account\", "
        + "\"universe_domain\": \"localhost\", \"project_id\": \"demo\", \"private_key_id\": \"1\", \"client_id\": \"1\", "
        + "\"client_email\": \"stand-in@demo.iam.gserviceaccount.com\", \"private_key\": \""
        + privateKey + "\"}\n");

    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(KeyStore.getInstance(keystore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
    Grpc.newServerBuilderForPort(443, TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
        .addService(ServerServiceDefinition.builder(SERVICE)
            .addMethod(ACCESS, ServerCalls.asyncUnaryCall((request, response) -> access(secrets, request, response)))
            .build())
        .build()
        .start();
    System.out.println("Secret Manager stand-in serves " + secrets.toAbsolutePath() + " on port 443");
    Thread.currentThread().join();
  }

  private static void access(
      Path secrets, AccessSecretVersionRequest request, StreamObserver<AccessSecretVersionResponse> response) {
    try {
      ByteString payload = ByteString.copyFrom(Files.readAllBytes(secrets.resolve(request.getName())));
      response.onNext(AccessSecretVersionResponse.newBuilder()
          .setName(request.getName())
          .setPayload(SecretPayload.newBuilder().setData(payload))
          .build());
      response.onCompleted();
    } catch (IOException e) {
      response.onError(Status.NOT_FOUND.withDescription("Secret [" + request.getName() + "] not found").asRuntimeException());
    }
  }
}
