/*
 * Stores named String lists as Gson JSON, one preferences key per list, in one private file.
 */
package com.company.project.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 以 JSON 保存在 SharedPreferences 中的字符串列表（如搜索历史）。
 */
public class SharedPrefrenceHelper {

    private static final String PREFS = "string_lists";
    private static final Gson GSON = new Gson();

    /**
     * 从不返回 null，可直接增删
     */
    public static List<String> getListStringValue(Context context, String key) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
        // The TypeToken makes Gson build an ArrayList of String. A missing key or stored "null"
        // yields null, which becomes a fresh empty list below. That list is not saved until
        // storeListStringValue is called.
        List<String> list = json == null ? null : GSON.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static void storeListStringValue(Context context, String key, List<String> list) {
        // apply saves in the background. Reads in the same process see the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, GSON.toJson(list)).apply();
    }
}
