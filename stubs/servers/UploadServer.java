// Stand-in for the test upload web service that UploadManager posts to (the app's default URL
// setting is http://uploads.example/Tests/Upload). Written from the app's calls only.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Takes a test as a JSON object in a POST to {@link #PATH}, with Basic authentication, and keeps it
 * unless a test with the same mpdId, performedDate and name is already kept. Every answer to a POST
 * on the path is HTTP 200 with {"success":"true"} or {"success":"false","error":"..."}, since the
 * app reads the body only on 200.
 */
public class UploadServer
{
    /** The path of the app's default URL setting. */
    public static final String PATH = "/Tests/Upload";

    private final HttpServer mServer;
    private final String mUser;
    private final String mPassword;
    private final Path mStoreDir;
    private final List<String> mAccepted = new ArrayList<>();
    private final Set<String> mKeys = new HashSet<>();

    private UploadServer(HttpServer server, String user, String password, Path storeDir)
    {
        mServer = server;
        mUser = user;
        mPassword = password;
        mStoreDir = storeDir;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Accepted tests are kept in memory only. */
    public static UploadServer start(int port, String user, String password) throws IOException
    {
        return start(port, user, password, null);
    }

    /** As above; when storeDir is not null each accepted body is also written there as N.json. */
    public static UploadServer start(int port, String user, String password, Path storeDir) throws IOException
    {
        if (storeDir != null)
        {
            Files.createDirectories(storeDir);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        UploadServer upload = new UploadServer(server, user, password, storeDir);
        server.createContext(PATH, upload::handle);
        server.start();
        return upload;
    }

    public void stop()
    {
        mServer.stop(0);
    }

    public int port()
    {
        return mServer.getAddress().getPort();
    }

    /** The value for the app's URL setting. */
    public String url()
    {
        return "http://127.0.0.1:" + port() + PATH;
    }

    /** The bodies of the accepted tests, in the order they were accepted. */
    public synchronized List<String> acceptedBodies()
    {
        return new ArrayList<>(mAccepted);
    }

    public synchronized int acceptedCount()
    {
        return mAccepted.size();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (!PATH.equals(exchange.getRequestURI().getPath()))
            {
                sendStatus(exchange, 404);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                exchange.getResponseHeaders().set("Allow", "POST");
                sendStatus(exchange, 405);
                return;
            }
            byte[] body;
            try (InputStream in = exchange.getRequestBody())
            {
                body = in.readAllBytes();
            }
            String error = accept(exchange.getRequestHeaders().getFirst("Authorization"), body);
            if (error == null)
            {
                sendJson(exchange, "{\"success\":\"true\"}");
            }
            else
            {
                sendJson(exchange, "{\"success\":\"false\",\"error\":\"" + escape(error) + "\"}");
            }
        }
        finally
        {
            exchange.close();
        }
    }

    /** Returns null when the test is kept, otherwise the error to send. */
    private String accept(String authorization, byte[] body) throws IOException
    {
        if (!loginMatches(authorization))
        {
            return "Invalid Login";
        }

        String text;
        try
        {
            text = StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body))
                    .toString();
        }
        catch (CharacterCodingException e)
        {
            return "Invalid test data: body is not UTF-8";
        }

        Object parsed;
        try
        {
            parsed = new JsonReader(text).readDocument();
        }
        catch (IllegalArgumentException e)
        {
            return "Invalid test data: " + e.getMessage();
        }
        if (!(parsed instanceof Map))
        {
            return "Invalid test data: body is not a JSON object";
        }
        Map<?, ?> test = (Map<?, ?>) parsed;

        Object mpdId = test.get("mpdId");
        Object performedDate = test.get("performedDate");
        Object name = test.get("name");
        long id;
        try
        {
            id = ((BigDecimal) mpdId).longValueExact();
        }
        catch (ClassCastException | NullPointerException | ArithmeticException e)
        {
            return "Invalid test data: mpdId must be an integer";
        }
        if (!(performedDate instanceof String) || ((String) performedDate).isEmpty())
        {
            return "Invalid test data: performedDate must be a non-empty string";
        }
        if (!(name instanceof String))
        {
            return "Invalid test data: name must be a string";
        }

        String key = id + "\n" + performedDate + "\n" + name;
        synchronized (this)
        {
            if (mKeys.contains(key))
            {
                return "A test already exists for MPD " + id + " performed " + performedDate
                        + " named \"" + name + "\"";
            }
            if (mStoreDir != null)
            {
                Files.write(mStoreDir.resolve((mAccepted.size() + 1) + ".json"), body);
            }
            mKeys.add(key);
            mAccepted.add(text);
        }
        return null;
    }

    /** Checks "Basic " + base64(user:password), in the standard alphabet as Basic authentication has it. */
    private boolean loginMatches(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return false;
        }
        String encoded = authorization.substring("Basic ".length()).trim();
        String decoded;
        try
        {
            decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        int colon = decoded.indexOf(':');
        return colon >= 0
                && decoded.substring(0, colon).equals(mUser)
                && decoded.substring(colon + 1).equals(mPassword);
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException
    {
        exchange.sendResponseHeaders(status, -1);
    }

    static String escape(String s)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            if (c == '"' || c == '\\')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A plain JSON reader: objects become Maps, arrays Lists, numbers BigDecimals, and strings,
     * booleans and null their Java values. Throws IllegalArgumentException on anything else.
     */
    private static class JsonReader
    {
        private final String mText;
        private int mPos;

        JsonReader(String text)
        {
            mText = text;
        }

        Object readDocument()
        {
            Object value = readValue();
            skipSpace();
            if (mPos != mText.length())
            {
                throw fail("unexpected text after the JSON value");
            }
            return value;
        }

        private Object readValue()
        {
            skipSpace();
            if (mPos >= mText.length())
            {
                throw fail("unexpected end of body");
            }
            char c = mText.charAt(mPos);
            if (c == '{')
            {
                return readObject();
            }
            if (c == '[')
            {
                return readArray();
            }
            if (c == '"')
            {
                return readString();
            }
            if (c == '-' || (c >= '0' && c <= '9'))
            {
                return readNumber();
            }
            if (mText.startsWith("true", mPos))
            {
                mPos += 4;
                return Boolean.TRUE;
            }
            if (mText.startsWith("false", mPos))
            {
                mPos += 5;
                return Boolean.FALSE;
            }
            if (mText.startsWith("null", mPos))
            {
                mPos += 4;
                return null;
            }
            throw fail("unexpected character");
        }

        private Map<String, Object> readObject()
        {
            Map<String, Object> map = new LinkedHashMap<>();
            mPos++;
            skipSpace();
            if (peek() == '}')
            {
                mPos++;
                return map;
            }
            while (true)
            {
                skipSpace();
                if (peek() != '"')
                {
                    throw fail("expected a member name");
                }
                String name = readString();
                skipSpace();
                expect(':');
                map.put(name, readValue());
                skipSpace();
                if (peek() == ',')
                {
                    mPos++;
                }
                else
                {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> readArray()
        {
            List<Object> list = new ArrayList<>();
            mPos++;
            skipSpace();
            if (peek() == ']')
            {
                mPos++;
                return list;
            }
            while (true)
            {
                list.add(readValue());
                skipSpace();
                if (peek() == ',')
                {
                    mPos++;
                }
                else
                {
                    expect(']');
                    return list;
                }
            }
        }

        private String readString()
        {
            StringBuilder sb = new StringBuilder();
            mPos++;
            while (true)
            {
                if (mPos >= mText.length())
                {
                    throw fail("unterminated string");
                }
                char c = mText.charAt(mPos++);
                if (c == '"')
                {
                    return sb.toString();
                }
                if (c < 0x20)
                {
                    throw fail("control character in string");
                }
                if (c != '\\')
                {
                    sb.append(c);
                    continue;
                }
                if (mPos >= mText.length())
                {
                    throw fail("unterminated string");
                }
                char e = mText.charAt(mPos++);
                switch (e)
                {
                    case '"':
                    case '\\':
                    case '/':
                        sb.append(e);
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        if (mPos + 4 > mText.length())
                        {
                            throw fail("bad \\u escape");
                        }
                        try
                        {
                            sb.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                        }
                        catch (NumberFormatException ex)
                        {
                            throw fail("bad \\u escape");
                        }
                        mPos += 4;
                        break;
                    default:
                        throw fail("bad escape");
                }
            }
        }

        private BigDecimal readNumber()
        {
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0)
            {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
            {
                throw fail("bad number");
            }
            return new BigDecimal(number);
        }

        private char peek()
        {
            return mPos < mText.length() ? mText.charAt(mPos) : '\0';
        }

        private void expect(char c)
        {
            if (peek() != c)
            {
                throw fail("expected '" + c + "'");
            }
            mPos++;
        }

        private void skipSpace()
        {
            while (mPos < mText.length() && " \t\r\n".indexOf(mText.charAt(mPos)) >= 0)
            {
                mPos++;
            }
        }

        private IllegalArgumentException fail(String what)
        {
            return new IllegalArgumentException(what + " at offset " + mPos);
        }
    }

    /** Usage: UploadServer PORT USER PASSWORD [STORE_DIR] */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 3 || args.length > 4)
        {
            System.err.println("usage: java -cp CLASSES servers.UploadServer PORT USER PASSWORD [STORE_DIR]");
            System.exit(2);
        }
        Path storeDir = args.length == 4 ? Paths.get(args[3]) : null;
        UploadServer server = start(Integer.parseInt(args[0]), args[1], args[2], storeDir);
        System.out.println("Upload server: " + server.url());
    }
}
