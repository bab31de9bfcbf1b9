package net.brirevex.sync;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manifest fetches and file downloads on the JDK's HttpClient, which follows the redirects mod
 * CDNs send. One instance is shared by all download threads; HttpClient is thread-safe.
 */
final class Http {
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** The body of a 200 answer within the timeout, else null; never throws. */
    byte[] fetchSmall(String url, Duration timeout) {
        try {
            HttpResponse<byte[]> response = client.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(timeout).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            return response.statusCode() == 200 ? response.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Downloads the first good body of the URLs, tried in order, over target. Bytes are counted
     * into done as they arrive and taken back off when an attempt fails. A body is good when its
     * SHA-1 is sha1 or, without one, its length is size (when known).
     */
    void download(List<String> urls, Path target, String sha1, long size, AtomicLong done) throws IOException {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Path part = target.resolveSibling(target.getFileName() + ".part");
        String why = "no URL";
        for (String url : urls) {
            long got = 0;
            try {
                HttpResponse<InputStream> response = client.send(
                        HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
                        HttpResponse.BodyHandlers.ofInputStream());
                MessageDigest md = digest();
                try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
                    if (response.statusCode() != 200) {
                        throw new IOException("HTTP " + response.statusCode());
                    }
                    byte[] buf = new byte[65536];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        md.update(buf, 0, n);
                        got += n;
                        if (done != null) {
                            done.addAndGet(n);
                        }
                    }
                }
                String hex = HexFormat.of().formatHex(md.digest());
                if (sha1 != null ? sha1.equals(hex) : size < 0 || got == size) {
                    Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
                why = url + ": got SHA-1 " + hex + " (" + got + " bytes), expected " + (sha1 != null ? sha1 : size + " bytes");
            } catch (Exception e) {
                why = url + ": " + e;
            }
            Files.deleteIfExists(part);
            if (done != null) {
                done.addAndGet(-got);
            }
        }
        throw new IOException(why);
    }

    static String sha1(byte[] data) {
        return HexFormat.of().formatHex(digest().digest(data));
    }

    static String sha1(Path file) throws IOException {
        MessageDigest md = digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every JDK has SHA-1
        }
    }
}
