/*
 * Matches a name when any member filter matches, stopping at the first hit; an empty list never
 * matches.
 */
package cn.uc.paysdk.log.handler;

/**
 * 聚合过滤器，只要有一个成员match，就返回true，所有成员都不match，返回false。
 */
public class AnyFilter extends CompositeFilter {


    @Override
    public boolean matches(String name) {
        for (LogFilter filter : filters) {
            if (filter.matches(name)) return true;
        }
        return false;
    }
}
