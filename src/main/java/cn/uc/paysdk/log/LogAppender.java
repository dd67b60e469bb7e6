/*
 * Contract for a log sink: append writes one event together with its record, and setFormatter sets
 * how events become text.
 */
package cn.uc.paysdk.log;

/**
 * 日志追加器: 把日志元素输出到某处.
 */
public interface LogAppender {

    void append(LogRecord record, LogEvent logEvent);

    void setFormatter(LogFormatter formatter);
}
