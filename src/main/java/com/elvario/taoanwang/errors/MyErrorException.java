package com.elvario.taoanwang.errors;

/**
 * Thrown by the callbacks for a business code outside 200..399; the message is the raw response body.
 */
public class MyErrorException extends Exception {
    private final int code;

    public MyErrorException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
