/*
 * Sends each formatted and encoded log entry to the remote log service on a background executor,
 * as a one-element JSON array.
 */
package cn.uc.paysdk.log.handler;

import android.text.TextUtils;

import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord;
import cn.uc.paysdk.config.util.HttpUtil;

import java.util.concurrent.Executor;

import org.json.JSONArray;

/**
 * 远程追加器。它负责把日志发送到日志服务端。
 */
public class RemoteAppender extends AbstractAppender {

    /**
     * Shared by all instances and replaceable through setExecutor.
     */
    static Executor executor = LogRecord.remoteExecutor;

    static void setExecutor(Executor executor) {
        RemoteAppender.executor = executor;
    }


    @Override
    public void append(final LogRecord record, final LogEvent logEvent) {
        RemoteAppender.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String msg = buildMessage(record, logEvent);
                    // An empty message, as when no formatter is set, is not sent. Any Throwable
                    // during sending is printed, and the entry is not retried here.
                    if(!TextUtils.isEmpty(msg)) {
                        JSONArray postData = new JSONArray();
                        postData.put(0, msg);

                        HttpUtil.post("https://gateway.paycenter.example/game/psdk/log.htm", postData);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
