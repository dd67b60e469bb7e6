/*
 * Tests the log appenders, filters and formatters in a temporary folder. SdkConfig is initialised
 * from a bundle of ids that the formatters copy into each record. setUp replaces the executors of
 * FileAppender and RemoteAppender with one that runs each task on the calling thread, so an append
 * has finished when it returns, and tearDown restores LogRecord's executors. Each test builds a
 * LogRecord over fresh internal and external directories, and its thresholds decide which storage
 * takes a write. The remote test reaches the HTTPS server from HttpUtilTest through a local proxy.
 */
package cn.uc.paysdk.log.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.http.HttpUtilTest;
import cn.uc.paysdk.log.LogAppender;
import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.io.FileUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    /**
     * Milliseconds in one day, used to date rolled file names relative to now.
     */
    private static final long DAY = 86400000L;
    /**
     * Runs each task inline, which makes appends synchronous, so their files can be read right
     * after append.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    /**
     * Gives each test an empty root that is deleted afterwards. The in and ex directories beneath
     * it are not created here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private String internalDir;
    private String externalDir;
    /**
     * The formatters render level 4 as error, 42 as code=42, and pay with Order as
     * class=Order_pay.
     */
    private final LogEvent event = new LogEvent(4, 42, "pay", "Order", "login", "d=1");

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Bundle configs = new Bundle();
        configs.putString("biz_id", "B7");
        configs.putString("user_id", "u1");
        configs.putString("game_id", "g1");
        // These ids appear in formatted data as biz_id=B7, userid=u1 and gameid=g1.
        SdkConfig.init(context, configs);
        internalDir = new File(folder.getRoot(), "in").getPath();
        externalDir = new File(folder.getRoot(), "ex").getPath();
        // Without these, appends run on background executors and the test would read files before
        // they are written.
        FileAppender.setExecutor(DIRECT);
        RemoteAppender.setExecutor(DIRECT);
    }

    @After
    public void tearDown() {
        FileAppender.setExecutor(LogRecord.fileExecutor);
        RemoteAppender.setExecutor(LogRecord.remoteExecutor);
    }

    /**
     * The thresholds are storage limits. 0 lets internal storage take the write, while
     * Long.MAX_VALUE makes that storage count as full, as the fallback test shows.
     */
    private LogRecord record(long internalLimit, long externalLimit) {
        return new LogRecord(context, internalDir, externalDir,
                new LogRecord.Thresholds(internalLimit, externalLimit));
    }

    /**
     * A null formatter leaves the formatter to be supplied later, for example by a composite
     * appender.
     */
    private static FileAppender fileAppender(String name, LogFormatter formatter) {
        FileAppender appender = new FileAppender();
        appender.setFileName(name);
        appender.setFormatter(formatter);
        return appender;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Copies one direction of a socket on its own thread and closes the output at end of stream,
     * so closing one end of a proxied connection reaches the other.
     */
    private static void pipe(final InputStream in, final OutputStream out) {
        new Thread() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                } catch (IOException ignored) {
                    // the other side closed
                }
            }
        }.start();
    }

    /**
     * Builds a rolled-file name: the base name plus a yyyyMMddHHmmss stamp, which the age filters
     * and FileUtil.parseDate read back.
     */
    private static String rolledName(long time) {
        return "pay.log." + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
    }

    @Test
    public void logcatAppenderLogsEachLevel() {
        LogcatAppender appender = new LogcatAppender();
        for (int level = 1; level <= 5; level++) {
            appender.append(record(0, 0), new LogEvent(level, 0, "pay", "Order", "act" + level, "dt"));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pay_Order");
        int[] types = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.DEBUG};
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], logs.get(i).type);
        }
        assertEquals("act3", logs.get(2).msg);
        assertEquals("[action:act5][detail:dt]", logs.get(4).msg);
    }

    @Test
    public void fileAppenderWritesFormattedEncodedRecord() throws Exception {
        FileAppender appender = fileAppender("pay.log", new ActsLogFormatter());
        appender.setEncoder(new UrlEncodeEncoder());
        appender.append(record(0, 0), event);

        String line = read(new File(internalDir, "pay.log"));
        assertTrue(line.endsWith("\n"));
        JSONObject json = new JSONObject(URLDecoder.decode(line.trim(), "UTF-8"));
        assertEquals("2", json.getString("type"));
        assertTrue(json.getString("data").contains("`biz_id=B7`userid=u1`gameid=g1`"));
        assertTrue(json.getString("data").endsWith("`class=Order_pay`acts=login`detail=d=1"));
    }

    @Test
    public void fileAppenderFallsBackWhenStorageIsFull() throws Exception {
        // The external directory is created up front; the internal one is left to the appender.
        File ex = new File(externalDir);
        ex.mkdirs();
        FileAppender appender = fileAppender("pay.log", new ErrorLogFormatter());
        final List<LogEvent> fallback = new ArrayList<LogEvent>();
        // Collects the events it receives instead of logging them, so the test can see whether the
        // fallback was reached.
        appender.setFallbackAppender(new LogcatAppender() {
            @Override
            public void append(LogRecord record, LogEvent logEvent) {
                fallback.add(logEvent);
            }
        });
        // internal storage at its threshold: the external dir takes the record
        appender.append(record(Long.MAX_VALUE, 0), event);
        assertTrue(read(new File(ex, "pay.log")).contains("errcode=error"));
        assertFalse(new File(internalDir, "pay.log").exists());

        // both full: day-old rolled files are cleaned, then the fallback appender gets it
        File old = new File(ex, rolledName(System.currentTimeMillis() - 2 * DAY));
        File recent = new File(ex, rolledName(System.currentTimeMillis()));
        old.createNewFile();
        recent.createNewFile();
        appender.append(record(Long.MAX_VALUE, Long.MAX_VALUE), event);
        // The fallback received the event exactly once, and cleanup ran on the way there.
        assertEquals(Arrays.asList(event), fallback);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void rolloverRenamesAndCompresses() throws Exception {
        FileAppender appender = fileAppender("pay.log", new ErrorLogFormatter());
        // A 10-byte limit is exceeded by a single record, so this append triggers a rollover.
        // pay.log is renamed with a timestamp and, with RolloverCleaner(true), compressed.
        appender.setFilter(new FileSizeFilter(10));
        appender.setRolloverListener(new RolloverCleaner(true));
        File stale = new File(internalDir, rolledName(System.currentTimeMillis()) + ".gz");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        appender.append(record(0, 0), event);
        // setUp does not replace LogRecord.remoteExecutor. Waiting on an empty task there lets
        // work queued by the rollover finish before the directory is listed.
        LogRecord.remoteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();

        File[] files = new File(internalDir).listFiles();
        // Exactly one file remains, a dated .gz archive. pay.log is gone, and the stale archive
        // was removed or replaced.
        assertEquals(1, files.length);
        String name = files[0].getName();
        assertTrue(name.endsWith(".gz"));
        assertNotNull(FileUtil.parseDate(name));
        StringWriter text = new StringWriter();
        cn.uc.paysdk.crypto.StreamUtil.copy(new InputStreamReader(
                new GZIPInputStream(new FileInputStream(files[0])), "UTF-8"), text);
        // The archive holds the ErrorLogFormatter line, whose type is 1.
        assertTrue(text.toString().startsWith("{\"type\":\"1\""));
    }

    @Test
    public void filtersMatchOnSizeTimeAndCombination() throws Exception {
        File file = folder.newFile("pay.log");
        Files.write(file.toPath(), "12345".getBytes());
        file.setLastModified(1000000L);
        String path = file.getPath();
        assertTrue(new FileSizeFilter(4).matches(path));
        assertFalse(new FileSizeFilter(5).matches(path));
        assertTrue(new FileTimeFilter(999000L).matches(path));
        assertFalse(new FileTimeFilter(1000000L).matches(path));

        assertTrue(new AllFilter().matches(path));
        assertFalse(new AnyFilter().matches(path));
        assertFalse(new AllFilter().addFilter(new ConstantFilter(true))
                .addFilter(new FileSizeFilter(5)).matches(path));
        assertTrue(new AnyFilter().addFilter(new ConstantFilter(false))
                .addFilter(new FileSizeFilter(4)).matches(path));
    }

    @Test
    public void ageFiltersReadTheDateInTheName() {
        long now = System.currentTimeMillis();
        Date reference = new Date(now);
        File dayAndHalf = new File(rolledName(now - DAY - DAY / 2));
        File halfDay = new File(rolledName(now - DAY / 2) + ".gz");
        assertTrue(new AgeFileFilter(reference, 1).accept(dayAndHalf));
        assertFalse(new AgeFileFilter(reference, 1).accept(halfDay));
        assertFalse(new AgeFileFilter(reference, 0).accept(new File("pay.log")));
        assertFalse(new DayAgeFileFilter(reference, 1).accept(dayAndHalf));
        assertTrue(new DayAgeFileFilter(reference, 1).accept(new File(rolledName(now - 2 * DAY - 1000))));
        assertTrue(new DayAgeFileFilter(reference, 0).accept(dayAndHalf));
    }

    @Test
    public void remoteAppenderPostsToLogServerOverTls() throws Exception {
        final List<String> received = new ArrayList<String>();
        final HttpsServer server = HttpUtilTest.httpsServer();
        server.createContext("/game/psdk/log.htm", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.add(exchange.getRequestHeaders().getFirst("Host") + " "
                        + cn.uc.paysdk.crypto.StreamUtil.readString(exchange.getRequestBody()));
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        // the phone's HTTP proxy tunnels the log server's host name to this machine
        final ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            @Override
            public void run() {
                try {
                    Socket client = proxy.accept();
                    Socket target = new Socket("127.0.0.1", server.getAddress().getPort());
                    String head = "";
                    // Reads the CONNECT header one byte at a time up to the blank line, so no TLS
                    // bytes are consumed before piping starts.
                    while (!head.endsWith("\r\n\r\n")) {
                        head += (char) client.getInputStream().read();
                    }
                    received.add(head.substring(0, head.indexOf("\r\n")));
                    // After this reply the client runs TLS through the tunnel to the server
                    // holding the test certificate.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes("UTF-8"));
                    pipe(target.getInputStream(), client.getOutputStream());
                    pipe(client.getInputStream(), target.getOutputStream());
                } catch (IOException ignored) {
                    // the test's assertions report what did not arrive
                }
            }
        }.start();
        // Only the http.* proxy properties are set. The CONNECT line asserted below shows that the
        // appender's HTTPS request went through them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        try {
            RemoteAppender appender = new RemoteAppender();
            appender.setFormatter(new ErrorLogFormatter());
            appender.setEncoder(new UrlEncodeEncoder());
            appender.append(record(0, 0), event);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.close();
            server.stop(0);
        }
        // The proxy's CONNECT line comes first, then the handler's Host header and body.
        assertEquals(2, received.size());
        assertEquals("CONNECT gateway.paycenter.example:443 HTTP/1.1", received.remove(0));
        assertEquals(1, received.size());
        String[] hostAndBody = received.get(0).split(" ", 2);
        assertEquals("gateway.paycenter.example", hostAndBody[0]);
        // The body is a JSON array whose first string is the URL-encoded ErrorLogFormatter JSON.
        JSONObject json = new JSONObject(URLDecoder.decode(
                new JSONArray(hostAndBody[1]).getString(0), "UTF-8"));
        assertEquals("1", json.getString("type"));
        assertTrue(json.getString("data").startsWith("errcode=error`code=42`errtime="));
    }

    @Test
    public void compositeAppenderSharesFormatterWithAllMembers() throws Exception {
        List<LogAppender> members = new ArrayList<LogAppender>();
        members.add(fileAppender("a.log", null));
        members.add(fileAppender("b.log", null));
        CompositeAppender composite = new CompositeAppender(members);
        composite.setFormatter(new ActsLogFormatter());
        composite.append(record(0, 0), event);
        assertTrue(read(new File(internalDir, "a.log")).startsWith("{\"type\":\"2\""));
        assertEquals(read(new File(internalDir, "a.log")), read(new File(internalDir, "b.log")));
    }

    @Test
    public void formattersNameLevelsAndSeparateFields() throws Exception {
        // levelName maps 3 to warning and 4 to error, and any other level to unknown plus the
        // number, such as unknown2.
        assertEquals("warning", ErrorLogFormatter.levelName(3));
        assertEquals("error", ErrorLogFormatter.levelName(4));
        assertEquals("unknown2", ErrorLogFormatter.levelName(2));
        // A null detail is written as an empty detail= field at the end of the data.
        String data = new JSONObject(new ErrorLogFormatter().format(record(0, 0),
                new LogEvent(3, 7, "pay", "Order", "timeout", null))).getString("data");
        assertTrue(data.startsWith("errcode=warning`code=7`"));
        assertTrue(data.contains("`gameid=g1`"));
        assertTrue(data.endsWith("`class=Order_pay`msg=timeout`detail="));
        // Form encoding: = becomes %3D and a space becomes +, while an empty string stays empty.
        assertEquals("a%3Db+c", new UrlEncodeEncoder().encode("a=b c"));
        assertEquals("", new UrlEncodeEncoder().encode(""));
    }
}
