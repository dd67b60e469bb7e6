/*
 * Immutable value for one log event; every field is set once in the constructor.
 */
package cn.uc.paysdk.log;

/**
 * 一条日志元素. level: 1 debug, 2 info, 3 warning, 4 error, 5 detail.
 */
public class LogEvent {

    private final int level;
    private final int code;
    private final long time;
    private final String module;
    private final String className;
    private final String action;
    private final String detail;

    public LogEvent(int level, int code, String module, String className, String action,
            String detail) {
        this.level = level;
        this.code = code;
        // The time is taken when the event is built, not when an appender writes it. An event
        // written later on a background thread therefore keeps its creation time.
        this.time = System.currentTimeMillis();
        this.module = module;
        this.className = className;
        this.action = action;
        this.detail = detail;
    }

    public int getLevel() {
        return level;
    }

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }

    public String getModule() {
        return module;
    }

    public String getClassName() {
        return className;
    }

    public String getAction() {
        return action;
    }

    public String getDetail() {
        return detail;
    }
}
