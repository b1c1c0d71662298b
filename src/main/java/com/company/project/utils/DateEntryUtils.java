/*
 * Keeps one draft DateEntry and a list of saved entries as Gson JSON strings under two keys in one
 * private SharedPreferences file.
 */
package com.company.project.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.company.project.model.DateEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备安装/维护表单的草稿和已提交记录列表，以 JSON 保存在 SharedPreferences 中。
 */
public class DateEntryUtils {

    private static final String PREFS = "date_entry";
    private static final String KEY_ENTRY = "dateEntry";
    private static final String KEY_LIST = "dateEntryList";
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveDateEntryInfo(Context context, DateEntry dateEntry) {
        // apply writes in the background and reports nothing. The list save below uses commit so
        // its caller learns whether the write succeeded.
        prefs(context).edit().putString(KEY_ENTRY, GSON.toJson(dateEntry)).apply();
    }

    /**
     * 草稿，没有时返回 null
     */
    public static DateEntry readDateEntryInfo(Context context) {
        String json = prefs(context).getString(KEY_ENTRY, null);
        return json == null ? null : GSON.fromJson(json, DateEntry.class);
    }

    public static boolean saveDateEntryListInfo(Context context, List<DateEntry> list) {
        // commit blocks until the data is on disk and returns false if the write failed.
        return prefs(context).edit().putString(KEY_LIST, GSON.toJson(list)).commit();
    }

    /**
     * 已保存的记录，从不返回 null，可直接增删
     */
    public static List<DateEntry> readDateEntryListInfo(Context context) {
        String json = prefs(context).getString(KEY_LIST, null);
        // The TypeToken makes Gson build an ArrayList of DateEntry rather than a list of maps.
        // fromJson gives null when the stored text is "null", which is what an earlier save of a
        // null list writes, hence the fallback below.
        List<DateEntry> list = json == null ? null : GSON.fromJson(json, new TypeToken<ArrayList<DateEntry>>() {
        }.getType());
        return list == null ? new ArrayList<>() : list;
    }
}
