/*
 * Gson target for single replies: code 0 means success, message carries text, and data holds the
 * parsed value. Only code has a setter.
 */
package com.company.project.global;

/**
 * 服务器返回：code 为 0 表示成功，data 为解析后的 JSON 值（对象解析为 Map）。
 */
public class ResultJson {

    private int code;
    private String message;
    private Object data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
