/*
 * Holds the formatter and encoder shared by concrete appenders, and turns a record plus an event
 * into one output string through buildMessage. The file and remote appenders call buildMessage
 * from their background tasks, so the formatter and encoder set here decide what they write or
 * send.
 */
package cn.uc.paysdk.log.handler;

import android.text.TextUtils;

import cn.uc.paysdk.log.LogAppender;
import cn.uc.paysdk.log.LogEncoder;
import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;

/**
 * 所有追加器的基类。它实现了对一般追加器需要的格式化器和编码器属性的支持。
 */
public abstract class AbstractAppender implements LogAppender {

    private LogFormatter formatter;
    private LogEncoder encoder;

    public void setEncoder(LogEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void setFormatter(LogFormatter formatter) {
        this.formatter = formatter;
    }
    
    
    /**
     * 格式化、编码给定的日志记录和元素，得到一条日志输出记录：
     * <br/>
     * 1) 格式化，该动作由formatter完成，生成一条字符串形式的日志内容；
     * <br/>
     * 2) 编码，该动作由encoder完成，仅对非空内容执行。
     * 
     * @param record 日志记录
     * @param logEvent 日志元素
     * @return 格式化、编码后的日志字符串，没有formatter时为空串
     */
    String buildMessage(LogRecord record, LogEvent logEvent) {
        String message = "";

        if (formatter != null) {
            // 产生原始记录
            message = formatter.format(record, logEvent);

            // Null or empty formatted output is returned without encoding, so buildMessage can
            // return null when the formatter does.
            if(TextUtils.isEmpty(message) || encoder == null) {
                return message;
            }

            // 编码
            message = encoder.encode(message);
        }

        return message;
    }
}
