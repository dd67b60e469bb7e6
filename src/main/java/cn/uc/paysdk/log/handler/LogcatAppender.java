/*
 * Writes each event straight to Logcat on the caller's thread, ignoring any formatter or encoder.
 */
package cn.uc.paysdk.log.handler;

import android.util.Log;

import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogRecord;

/**
 * 本地记事，它负责将日志输出到LogCat
 */
public class LogcatAppender extends AbstractAppender {

    @Override
    public void append(LogRecord record, LogEvent logEvent) {
        // The tag is module then class, the reverse of the class_module order used in JSON
        // entries.
        String tag = logEvent.getModule() + "_" + logEvent.getClassName();
        String msg = "";
        // Levels 1 to 4 map to debug, info, warning and error and log only the action. Level 5
        // logs both action and detail at debug, and any other level logs nothing.
        switch (logEvent.getLevel()) {
            case 1:
                msg = logEvent.getAction();
                Log.d(tag, msg);
                break;
            case 2:
                msg = logEvent.getAction();
                Log.i(tag, msg);
                break;
            case 3:
                msg = logEvent.getAction();
                Log.w(tag, msg);
                break;
            case 4:
                msg = logEvent.getAction();
                Log.e(tag, msg);
                break;
            case 5:
                msg = "[action:" + logEvent.getAction() + "][detail:"
                        + logEvent.getDetail() + "]";
                Log.d(tag, msg);
                break;
        }
    }

}
