// Stand-in for the app update server that AppUpdateManager asks for
// https://updates.example/mpd/app/version.json and the apk it names. Written from the app's calls only.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves {@link #BASE_PATH}version.json as {"latestVersion": N, "appURL": "FILE"} and the apk at
 * {@link #BASE_PATH}FILE, over HTTPS. The app joins appURL to its base URL, so appURL is the apk's
 * file name.
 */
public class UpdateServer
{
    /** The host and path of AppUpdateManager's fixed URL. */
    public static final String HOST = "updates.example";
    public static final String BASE_PATH = "/mpd/app/";
    public static final String VERSION_FILE = "version.json";

    private final HttpsServer mServer;
    private final Path mApk;
    private volatile int mLatestVersion;
    private final AtomicInteger mVersionRequests = new AtomicInteger();
    private final AtomicInteger mApkRequests = new AtomicInteger();

    private UpdateServer(HttpsServer server, int latestVersion, Path apk)
    {
        mServer = server;
        mLatestVersion = latestVersion;
        mApk = apk;
    }

    /** Starts on 127.0.0.1 with the key pair in the keystore file (PKCS12 or JKS); port 0 picks a free port. */
    public static UpdateServer start(int port, Path keystore, char[] password, int latestVersion, Path apk)
            throws IOException, GeneralSecurityException
    {
        return start(port, sslContext(keystore, password), latestVersion, apk);
    }

    public static UpdateServer start(int port, SSLContext ssl, int latestVersion, Path apk) throws IOException
    {
        String name = apk.getFileName().toString();
        if (!name.matches("[A-Za-z0-9._-]+"))
        {
            throw new IllegalArgumentException("apk file name must be plain letters, digits, '.', '_' or '-': " + name);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        UpdateServer update = new UpdateServer(server, latestVersion, apk);
        server.createContext(BASE_PATH, update::handle);
        server.start();
        return update;
    }

    /** A server-side SSLContext from a keystore file holding one key pair. */
    public static SSLContext sslContext(Path keystore, char[] password) throws IOException, GeneralSecurityException
    {
        KeyStore ks = KeyStore.getInstance(keystore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public int port()
    {
        return mServer.getAddress().getPort();
    }

    public void setLatestVersion(int latestVersion)
    {
        mLatestVersion = latestVersion;
    }

    public int versionRequests()
    {
        return mVersionRequests.get();
    }

    public int apkRequests()
    {
        return mApkRequests.get();
    }

    /** The body of version.json as served now. */
    public String versionJson()
    {
        return "{\"latestVersion\": " + mLatestVersion + ", \"appURL\": \"" + mApk.getFileName() + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method))
            {
                exchange.getResponseHeaders().set("Allow", "GET, HEAD");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if ((BASE_PATH + VERSION_FILE).equals(path))
            {
                mVersionRequests.incrementAndGet();
                send(exchange, "application/json; charset=utf-8", versionJson().getBytes(StandardCharsets.UTF_8));
            }
            else if ((BASE_PATH + mApk.getFileName()).equals(path))
            {
                byte[] apk;
                try
                {
                    apk = Files.readAllBytes(mApk);
                }
                catch (NoSuchFileException e)
                {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                mApkRequests.incrementAndGet();
                send(exchange, "application/vnd.android.package-archive", apk);
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod()))
        {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Usage: UpdateServer PORT KEYSTORE STOREPASS LATEST_VERSION APK_FILE */
    public static void main(String[] args) throws Exception
    {
        if (args.length != 5)
        {
            System.err.println("usage: java -cp CLASSES servers.UpdateServer PORT KEYSTORE STOREPASS LATEST_VERSION APK_FILE");
            System.exit(2);
        }
        UpdateServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2].toCharArray(),
                Integer.parseInt(args[3]), Paths.get(args[4]));
        System.out.println("Update server on 127.0.0.1:" + server.port() + ", serving https://" + HOST
                + BASE_PATH + VERSION_FILE + " = " + server.versionJson());
    }
}
