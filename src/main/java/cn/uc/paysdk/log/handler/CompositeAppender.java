/*
 * Fans each log event out to a list of appenders in list order. Any formatter it is given is kept
 * on this appender and also passed down to every member.
 */
package cn.uc.paysdk.log.handler;

import cn.uc.paysdk.log.LogAppender;
import cn.uc.paysdk.log.LogEvent;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;

import java.util.List;

/**
 * 复合追加器，其内部成员是一组LogAppender的列表，当日志记录进入时，它会把日志记录交给它的所有成员进行处理
 */
public class CompositeAppender extends AbstractAppender {

    private List<LogAppender> appenders;

    public CompositeAppender(List<LogAppender> appenders) {
        this.appenders = appenders;
    }

    @Override
    public void append(LogRecord record, LogEvent logEvent) {
        // An exception from one member propagates, so the later members do not receive the event.
        for (LogAppender appender : appenders) {
            appender.append(record, logEvent);
        }
    }

    @Override
    public void setFormatter(LogFormatter formatter) {
        super.setFormatter(formatter);
        if (appenders != null) {
            for (LogAppender appender : appenders) {
                appender.setFormatter(formatter);
            }
        }
    }
}
