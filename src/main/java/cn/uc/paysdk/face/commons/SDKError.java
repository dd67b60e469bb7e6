/*
 * A checked exception that carries an integer error code next to its message, read through
 * getCode.
 */
package cn.uc.paysdk.face.commons;

/**
 * SDK错误，带错误码.
 */
public class SDKError extends Exception {

    private final int code;

    public SDKError(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
