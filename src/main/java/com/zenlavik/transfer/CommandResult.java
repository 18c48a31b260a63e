/*
 * Holds either an integer code with alternating key/value params or a raw text message, and each
 * setter clears the other form. toMap renders it as errorCode plus the pairs, adding the message
 * under "param" when there are no params, while toString prefers the raw message and falls back to
 * that map's text.
 */
package com.zenlavik.transfer;

import java.util.HashMap;

public class CommandResult {

    public int code;
    private Object[] params;
    private String message;

    public CommandResult(CommandResult src) {
        code = src.code;
        // Shares the params array with src rather than copying it.
        params = src.params;
        message = src.message;
    }

    public CommandResult(int code, Object... params) {
        setResult(code, params);
    }

    public CommandResult(String json) {
        setMessage(json);
    }

    protected void setResult(int code, Object... params) {
        this.code = code;
        this.params = params;
        this.message = null;
    }

    protected void setMessage(String message) {
        this.code = 0;
        this.params = null;
        this.message = message;
    }

    /**
     * Uses the platform default charset; with no message the result is an empty array.
     */
    public byte[] toBytes() {
        return message != null ? message.getBytes() : new byte[0];
    }

    public void markCanceled() {
        // Keeps params, so toMap of a canceled result still lists the original pairs alongside
        // errorCode -6.
        this.code = -6;
        this.message = null;
    }

    @Override
    public String toString() {
        return message != null ? message : toMap().toString();
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = buildMap(code, params);
        if (this.params == null && this.message != null) {
            result.put("param", this.message);
        }
        return result;
    }

    /**
     * Example: buildMap(0, "a", 1, "b", 2) gives {errorCode=0, a=1, b=2}. An odd count or a null
     * key throws, a non-String key fails the cast, and a later duplicate key, including
     * "errorCode", overwrites the earlier value.
     */
    public static HashMap<String, Object> buildMap(int code, Object... params) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("errorCode", code);

        if (params != null) {
            if (params.length % 2 != 0) {
                throw new IllegalArgumentException("Odd number of arguments");
            }
            String key = null;
            for (int i = 0; i < params.length; ++i) {
                Object param = params[i];
                switch (i % 2) {
                case 0: {
                    if (param == null) {
                        throw new IllegalArgumentException("Null key value");
                    }
                    key = (String) param;
                }
                    break;

                case 1: {
                    result.put(key, param);
                }
                    break;
                }
            }
        }

        return result;
    }
}
