/*
 * Filter that ignores the file name and always returns the value given at construction.
 */
package cn.uc.paysdk.log.handler;

/**
 * 一个与待过滤日志无关的过滤器，它永远返回一个固定值
 */
public class ConstantFilter implements LogFilter {

    private boolean result;

    public ConstantFilter(boolean result) {
        this.result = result;
    }

    @Override
    public boolean matches(String name) {
        return result;
    }
}
