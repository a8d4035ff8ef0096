package com.lge.clip.util;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class CollectionUtil {
    private CollectionUtil(){
        // utility class
    }

    /**
     * Add all value of list to a single json object.<br/>
     * [ ["a", 1], ["b", 2] ]&nbsp;&nbsp;
     * =&gt;&nbsp;&nbsp; { "a": 1, "b": 2 }<br/>
     * [ ["a", 1], ["b", 2], ["a", 3] ]&nbsp;&nbsp;
     * =&gt;&nbsp;&nbsp; { "a": [1, 3], "b": 2 }
     * @param list an entry list of string keys and values
     * @param <V> value type of map entry
     * @return a json object having entries in list
     */
    public static <V> JsonObject mapEntryListToJsonObject(List<Entry<String, V>> list) {
        if (null == list)
            return null;

        JsonObject json = new JsonObject();
        Iterator<Entry<String, V>> i = list.iterator();

        while (i.hasNext()) {
            Entry<String, V> entry = i.next();

            if(null == entry.getKey())
                continue;

            if (json.containsKey(entry.getKey())) {
                Object v = json.getValue(entry.getKey());
                // Later values are appended when the stored value is already a JsonArray. So for
                // [["a", [1]], ["a", 2]] the result is "a": [1, 2], not a nested array.
                if (null != v && JsonArray.class.equals(v.getClass()))
                    ((JsonArray) v).add(entry.getValue());
                else {
                    JsonArray newArray = new JsonArray();
                    newArray.add(v);
                    newArray.add(entry.getValue());
                    json.put(entry.getKey(), newArray);
                }
            }
            else {
            	json.put(entry.getKey(), entry.getValue());
            }
        }

        return json;
    }

    /**
     * Transform Key String of all map entries in the list to lower case.
     * @param list map entry list of key-value pair
     * @param <V> value type of map entry
     * @return map entry list with all key Strings in lower case
     */
    public static <V> List<Entry<String, V>> toLowerCaseKey(List<Entry<String, V>> list) {
        if (null == list)
            return null;

        List<Entry<String, V>> lowerCaseKeyList = new ArrayList<>();

        list.forEach((entry) -> {
            if(null == entry.getKey())
                return;

            lowerCaseKeyList.add(new AbstractMap.SimpleEntry<>(entry.getKey().toLowerCase(), entry.getValue()));
        });

        return lowerCaseKeyList;
    }

}
