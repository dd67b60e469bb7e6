/*
 * Base for filters that combine member results. Members are added in order with chainable
 * addFilter, and subclasses evaluate them in that order.
 */
package cn.uc.paysdk.log.handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 复合过滤器。它内部有一个过滤器列表，在Match时，它根据自己的具体语义对列表中的过滤器的Match结果进行聚合。
 */
public abstract class CompositeFilter implements LogFilter {

    protected ArrayList<LogFilter> filters = new ArrayList<LogFilter>();
    
    public CompositeFilter addFilter(LogFilter filter) {
        filters.add(filter);
        return this;
    }
    
    /**
     * Returns the live list, so changes made through it alter later matching.
     */
    public List<LogFilter> getFilters() {
    	return filters;
    }
}
