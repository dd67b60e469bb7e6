/*
 * Matches a name only when every member filter matches, stopping at the first failure; an empty
 * list matches.
 */
package cn.uc.paysdk.log.handler;

/**
 * 聚合过滤器，它的所有成员都match后，才返回true，有一个成员不match，返回false。
 */
public class AllFilter extends CompositeFilter {
    @Override
    public boolean matches(String name) {
        for (LogFilter filter : filters) {
            if (!filter.matches(name)) return false;
        }
        return true;
    }
}
