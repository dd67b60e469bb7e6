/*
 * Contract for turning formatted log text into its encoded form, one string in and one out.
 */
package cn.uc.paysdk.log;

/**
 * 日志编码器: 对格式化后的日志内容编码.
 */
public interface LogEncoder {

    String encode(String raw);
}
