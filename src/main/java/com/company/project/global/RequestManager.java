/*
 * Sends blocking HTTP requests to the server whose base URL is read from preferences, and parses
 * the JSON reply with Gson into ResultJson or ResultListJson. Every public method goes through
 * send, which prefixes the base URL to the path, encodes it, writes an optional body, and returns
 * the response as UTF-8 text. Calls block the calling thread, so they fit in
 * BaseActivity.doInBackground. Network and HTTP error statuses surface as IOException, which
 * request turns into onFailure.
 */
package com.company.project.global;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.company.project.model.jimimodel.UpFile;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

/**
 * 网络请求：服务器返回 {code, message, data} 形式的 JSON。
 */
public class RequestManager {

    public static final String DEFAULT_SERVER_URL = "http://www.vendor.example/";
    /** 服务器地址的设置项（SharedPreferences "config"） */
    public static final String KEY_SERVER_URL = "serverUrl";

    private static final Gson GSON = new Gson();
    private final Context mContext;

    public RequestManager(Context context) {
        // The application context is kept when available, so a manager built from an activity does
        // not hold that activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static String getServerUrl(Context context) {
        // The URL is read on every request, so a changed setting applies to the next call.
        return context.getSharedPreferences("config", Activity.MODE_PRIVATE).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public ResultJson getResultSync(String url, Class<?> dataClass) throws IOException {
        // data is parsed as a plain JSON value: objects become maps and numbers become doubles.
        return GSON.fromJson(send("GET", url, null, null), ResultJson.class);
    }

    public ResultJson postResultSyncNoHead(String url, String body, Class<?> dataClass) throws IOException {
        return GSON.fromJson(send("POST", url, null, body.getBytes("UTF-8")), ResultJson.class);
    }

    public <T> ResultListJson<T> postResultListSyncNoHead(String url, String body, Class<T> itemClass) throws IOException {
        // getParameterized builds the type ResultListJson<itemClass>, so list items are parsed as
        // that class instead of as maps.
        return GSON.fromJson(send("POST", url, null, body.getBytes("UTF-8")),
                TypeToken.getParameterized(ResultListJson.class, itemClass).getType());
    }

    /**
     * multipart 上传：字段 shipNo，每个文件一个 "file" 段，文件名为 前缀 + 原文件名。
     */
    public ResultJson uploadDeviceInstallFile(String url, String shipNo, List<UpFile> files, Class<?> dataClass) throws IOException {
        // The boundary is four dashes followed by the current time in milliseconds; it must not
        // occur inside the file bytes.
        String boundary = "----" + System.currentTimeMillis();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"shipNo\"\r\n\r\n").getBytes("UTF-8"));
        out.write(shipNo.getBytes("UTF-8"));
        out.write("\r\n".getBytes("UTF-8"));
        for (UpFile upFile : files) {
            File file = new File(upFile.getFilePath());
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + upFile.getNamePrefix() + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            // Each file is read whole into memory, and the complete body is built before anything
            // is sent.
            out.write(Files.readAllBytes(file.toPath()));
            out.write("\r\n".getBytes("UTF-8"));
        }
        // The closing delimiter adds two dashes after the boundary.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return GSON.fromJson(send("POST", url, "multipart/form-data; boundary=" + boundary, bytes.toByteArray()), ResultJson.class);
    }

    private String send(String method, String url, String contentType, byte[] body) throws IOException {
        // 查询参数按原样拼接，这里把中文、空格等转义，已有的 %XX 和分隔符保持不变
        HttpURLConnection connection = (HttpURLConnection) new URL(Uri.encode(getServerUrl(mContext) + url, "@#&=*+-_.,:!?()/~'%")).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.getOutputStream().write(body);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                result.write(buffer, 0, n);
            }
            return result.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
