/*
 * Declares a single method that renders a log record and its event as one string.
 */
package cn.uc.paysdk.log;

/**
 * 日志格式化器: 把日志元素变为一条字符串.
 */
public interface LogFormatter {

    String format(LogRecord record, LogEvent logEvent);
}
