/*
 * Yes-or-no test on a file name; FileAppender passes the full file path.
 */
package cn.uc.paysdk.log.handler;

/**
 * 过滤器接口，可以让某个类来根据文件名判断是否满足自己的过滤条件
 */
public interface LogFilter {

    boolean matches(String fileName);
}
