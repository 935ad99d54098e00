/*
 * Starts a single-member etcd from PATH for the registry tests and gives them an enabled
 * configuration, a put and a delete. The client and peer ports are picked free on loopback, and
 * data and log go under a temporary directory. The constructor blocks until the /health URL
 * answers 200, and close stops the process and deletes the directory. Tests share one instance and
 * call close when done.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.jalrenor.commons.multitenantinfra.configuration.MultiTenantConfiguration;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** An etcd process from PATH on free loopback ports with a temporary data dir, for the tests. */
public class EtcdServer implements AutoCloseable {

    public final String endpoint;
    private final Process process;
    private final Path dataDir;
    private final Client client;

    public EtcdServer() throws Exception {
        String peerUrl = "http://127.0.0.1:" + freePort();
        endpoint = "http://127.0.0.1:" + freePort();
        dataDir = Files.createTempDirectory("etcd");
        // A one-member cluster named "default"; the data sit in a subdirectory, so the log file
        // can sit beside them in dataDir.
        ProcessBuilder builder = new ProcessBuilder("etcd", "--data-dir", dataDir.resolve("data").toString(),
                "--listen-client-urls", endpoint, "--advertise-client-urls", endpoint,
                "--listen-peer-urls", peerUrl, "--initial-advertise-peer-urls", peerUrl,
                "--initial-cluster", "default=" + peerUrl);
        // Lets etcd start on arm64 hosts, where it otherwise refuses.
        builder.environment().put("ETCD_UNSUPPORTED_ARCH", "arm64");
        // Output and errors go to one log file, the one named in the start-up failure message.
        process = builder.redirectErrorStream(true).redirectOutput(new File(dataDir.toFile(), "etcd.log")).start();
        // Polls every 100 ms for up to 30 seconds, and gives up at once if the process has already
        // exited.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!isHealthy()) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                // client is still null here, which is why close checks it before closing.
                close();
                throw new IllegalStateException("etcd did not start; see its log in " + dataDir);
            }
            Thread.sleep(100);
        }
        client = Client.builder().endpoints(endpoint).build();
    }

    /** A configuration that is enabled and points at this etcd. */
    public MultiTenantConfiguration configuration(String keyPrefix, String cellId) {
        MultiTenantConfiguration configuration = new MultiTenantConfiguration();
        configuration.setEnabled(true);
        configuration.setKeyPrefix(keyPrefix);
        configuration.setCellId(cellId);
        configuration.getTenantRegistryClientConfiguration().setEndpoints(List.of(endpoint));
        // A one-second request time-out keeps readiness checks against a silent endpoint short.
        configuration.getTenantRegistryClientConfiguration().setRequestTimeoutSecs(1);
        return configuration;
    }

    public void put(String key, String value) throws Exception {
        // Waiting on the future means the key is stored before the test builds a service that
        // reads it.
        client.getKVClient().put(ByteSequence.from(key, UTF_8), ByteSequence.from(value, UTF_8)).get();
    }

    public void delete(String key) throws Exception {
        client.getKVClient().delete(ByteSequence.from(key, UTF_8)).get();
    }

    @Override
    public void close() throws Exception {
        if (client != null) {
            client.close();
        }
        // Waits for the process to exit before its data directory is deleted.
        process.destroy();
        process.waitFor();
        try (Stream<Path> paths = Files.walk(dataDir)) {
            // Reverse order deletes files before the directories that hold them; a failed delete
            // is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private boolean isHealthy() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "/health").openConnection();
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS choose a free port, which is read and then released for etcd to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
