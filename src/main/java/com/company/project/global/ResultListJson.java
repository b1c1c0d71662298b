/*
 * Gson target for list replies, where data is parsed as a list of T. The fields have getters only.
 */
package com.company.project.global;

import java.util.List;

/**
 * 服务器返回列表：code 为 0 表示成功。
 */
public class ResultListJson<T> {

    private int code;
    private String message;
    private List<T> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<T> getData() {
        return data;
    }
}
