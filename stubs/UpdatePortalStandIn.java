/*
 * Stand-in for the update portal that the VBus logging view asks for a newer VBus specification
 * (VSF). It is not the portal: it answers the view's two HTTPS requests on 127.0.0.1 only, and it
 * signs with a key of its own, because the portal's key is not here. The view pins the portal's
 * key, so a run against this stand-in ends in the view's own "Key mismatch" error.
 *
 *   /api/update/query     JSON with firmwareSignatureKey (PEM), firmwareSignature (base64) and build
 *   /api/update/download  the VSF given with --vsf
 *
 * Start (as a user that may bind --port, default 443):
 *   java stubs/UpdatePortalStandIn.java --keystore portal.p12 --vsf file.vsf [--build 20991231]
 * The keystore (password "changeit", host name updates.example) is made with keytool when it is
 * missing. The view reaches the stand-in through JVM options only:
 *   -Djdk.net.hosts.file=<file with "127.0.0.1 updates.example"> -Djavax.net.ssl.trustStore=portal.p12
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * It stops after --seconds (600), or when its standard input closes.
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdatePortalStandIn {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		}
		char[] password = "changeit".toCharArray();
		File keystore = new File(options.get("keystore"));
		if (!keystore.exists()) {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
					"-alias", "portal", "-keyalg", "RSA", "-dname", "CN=updates.example", "-ext", "SAN=dns:updates.example")
					.inheritIO().start();
			keytool.waitFor();
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);

		byte[] vsf = Files.readAllBytes(Path.of(options.get("vsf")));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(vsf);
		String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
				.encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
		String query = "{\"firmwareSignatureKey\":\"" + pem.replace("\n", "\\n") + "\",\"firmwareSignature\":\""
				+ Base64.getEncoder().encodeToString(signer.sign()) + "\",\"build\":\"" + options.getOrDefault("build", "20991231") + "\"}";

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(options.getOrDefault("port", "443"))), 10);
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/api/update/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith("/query") ? query.getBytes(StandardCharsets.UTF_8) : path.endsWith("/download") ? vsf : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.out.println("update portal stand-in ready");
		Thread stdin = new Thread(() -> {
			try {
				System.in.transferTo(java.io.OutputStream.nullOutputStream());
			} catch (java.io.IOException e) {
			}
			System.exit(0);
		});
		stdin.setDaemon(true);
		stdin.start();
		stdin.join(Long.parseLong(options.getOrDefault("seconds", "600")) * 1000L);
		System.exit(0);
	}
}
