/*
 * Converts server JSON text into Maps and Lists of strings using Gson's tree parser and one pair
 * of helpers: toMap walks an object's entries in order, and toValue turns each value into text.
 * Parse failures are swallowed, so each public parse method returns an empty collection instead of
 * throwing. obj2JsonString goes the other way, and string2Map reads Map.toString output without
 * any JSON.
 */
package com.valtavex.user.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 服务器JSON数据转换
 * 嵌套的对象和数组以JSON文本返回(可再次解析)，其余值以原样字符串返回，JSON的null为null；
 * 不是JSON对象(数组)的文本返回空Map(List)。
 */
public class JsonUtil {

    //JSON对象转Map
    public static <V> Map<String, V> Json2Map(String json) {
        try {
            // Malformed input throws inside the try and yields an empty map. Valid JSON that is
            // not an object, such as "[1]", also yields an empty map through toMap.
            return toMap(JsonParser.parseString(json));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    //JSON对象数组转Map列表
    public static <V> List<Map<String, V>> GetMapList(String json) {
        List<Map<String, V>> list = new ArrayList<>();
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    // Array items that are not objects become empty maps, so the list length
                    // always matches the array length.
                    list.add(JsonUtil.<V>toMap(item));
                }
            }
        } catch (Exception e) {
            // not JSON: no items
        }
        return list;
    }

    //JSON数组转字符串列表
    public static List<String> getList(String json) {
        List<String> list = new ArrayList<>();
        try {
            JsonElement element = JsonParser.parseString(json);
            if (element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    list.add(toValue(item));
                }
            }
        } catch (Exception e) {
            // not JSON: no items
        }
        return list;
    }

    //对象转JSON字符串
    public static String obj2JsonString(Object obj) {
        return new Gson().toJson(obj);
    }

    //Map.toString()的文本({key=value, key2=value2})转Map
    public static Map<String, String> string2Map(String str) {
        Map<String, String> map = new HashMap<>();
        if (str.startsWith("{") && str.endsWith("}")) {
            str = str.substring(1, str.length() - 1);
        }
        // Splits only on ", ", so a value that contains ", " is cut apart. Each entry splits at
        // its first "=", so "{a=1, b=x=y}" gives a→"1" and b→"x=y". Entries with no "=" or an
        // empty key are dropped.
        for (String entry : str.split(", ")) {
            int index = entry.indexOf("=");
            if (index > 0) {
                map.put(entry.substring(0, index), entry.substring(index + 1));
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> toMap(JsonElement element) {
        Map<String, V> map = new LinkedHashMap<>();
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                // The cast is unchecked: toValue returns only String or null, so callers must read
                // V as String.
                map.put(entry.getKey(), (V) toValue(entry.getValue()));
            }
        }
        return map;
    }

    private static String toValue(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            // Primitives lose their JSON type, so 1, "1" and true come back as "1", "1" and
            // "true".
            return element.getAsString();
        }
        return element.toString();
    }
}
