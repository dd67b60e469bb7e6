/*
 * Runs the library end to end on Robolectric's simulated application. It initialises SdkConfig
 * from system properties, signs and verifies a text with the RSA keys that init loaded, fetches a
 * URL, then logs one event through logcat, file and remote appenders and prints the resulting
 * file. All steps share the Robolectric context. Signing reads SdkConfig's static key fields, so
 * init must run first. Every property that is not set becomes an empty string.
 */
package cn.uc.paysdk.example;

import android.content.Context;
import android.os.Bundle;

import cn.uc.paysdk.config.SdkConfig;
import cn.uc.paysdk.crypto.RsaSigner;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.http.HttpUtil;
import cn.uc.paysdk.log.LogAppender;
import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.log.handler.ActsLogFormatter;
import cn.uc.paysdk.log.handler.CompositeAppender;
import cn.uc.paysdk.log.handler.FileAppender;
import cn.uc.paysdk.log.handler.FileSizeFilter;
import cn.uc.paysdk.log.handler.LogcatAppender;
import cn.uc.paysdk.log.handler.RemoteAppender;
import cn.uc.paysdk.log.handler.RolloverCleaner;
import cn.uc.paysdk.log.handler.UrlEncodeEncoder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, on Robolectric's phone. Input from -D properties:
 * game_id, user_id, channel_id, biz_id, game_sdk_ver, example.text, example.url, example.action.
 */
@RunWith(RobolectricTestRunner.class)
public class PaySdkExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // 1. set-up
        Bundle configs = new Bundle();
        // Each of these five keys is copied from the system property of the same name. An unset
        // property gives an empty string rather than a missing key, so init always sees all five.
        for (String key : new String[] {"game_id", "user_id", "channel_id", "biz_id", "game_sdk_ver"}) {
            configs.putString(key, System.getProperty(key, ""));
        }
        // init reports failure by returning an SDKError instead of throwing; null means success,
        // and the run goes on either way.
        SDKError error = SdkConfig.init(context, configs);
        System.out.println("init: " + (error == null ? "succeeded"
                : "failed, " + error.getMessage() + " (" + error.getCode() + ")"));

        // 2. sign and verify
        String text = System.getProperty("example.text", "");
        // The private and public keys are static fields filled by init, so this step relies on
        // step 1 having loaded them.
        String sign = RsaSigner.sign(text, SdkConfig.rsaPrivateKey);
        System.out.println("signature: " + sign);
        System.out.println("verified: " + RsaSigner.verify(text, sign, SdkConfig.rsaPublicKey));

        // 3. GET a page
        HttpUtil http = new HttpUtil(context);
        String body = http.getBody(System.getProperty("example.url", ""), null);
        System.out.println("GET status: " + http.getStatusCode2());
        System.out.println("GET body: " + body);

        // 4. log one event to logcat, a file and the log server
        FileAppender file = new FileAppender();
        file.setFileName("pay.log");
        file.setEncoder(new UrlEncodeEncoder());
        file.setFilter(new FileSizeFilter(64 * 1024));
        file.setRolloverListener(new RolloverCleaner(true));
        RemoteAppender remote = new RemoteAppender();
        remote.setEncoder(new UrlEncodeEncoder());
        List<LogAppender> appenders = new ArrayList<LogAppender>();
        appenders.add(new LogcatAppender());
        appenders.add(file);
        appenders.add(remote);
        CompositeAppender log = new CompositeAppender(appenders);
        log.setFormatter(new ActsLogFormatter());

        // The log directory is a log subfolder of the app's files directory, and the file read at
        // the end is looked up in the same place.
        String logDir = new File(context.getFilesDir(), "log").getPath();
        // No external directory is given (null), and both storage thresholds are 1024 * 1024 =
        // 1048576 bytes.
        LogRecord record = new LogRecord(context, logDir, null,
                new LogRecord.Thresholds(1024 * 1024, 1024 * 1024));
        // The event has level 2 and code 0, and its action comes from example.action. The event's
        // time is taken here, when it is built.
        log.append(record, new LogEvent(2, 0, "example", "PaySdkExample",
                System.getProperty("example.action", ""), "from the example"));
        // Each executor runs one thread in submission order, so waiting on an empty task returns
        // only after every task queued before it on that executor has run. This lets the file
        // below be read once queued log work is done.
        LogRecord.fileExecutor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        LogRecord.remoteExecutor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
        File logFile = new File(logDir, "pay.log");
        System.out.println("log file: " + logFile);
        // readAllBytes throws if the file was not created, which ends the run with an exception.
        System.out.println("log file content: " + new String(Files.readAllBytes(logFile.toPath()), "UTF-8"));
    }
}
