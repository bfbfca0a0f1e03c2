/*
 * Converts between plain Java collections and org.json values in both directions, and loads a JSON
 * object from a file. toJSON walks Maps, Iterables and nulls into JSONObject, JSONArray and
 * JSONObject.NULL. fromJson, objectToMap and arrayToList call each other recursively to turn JSON
 * trees back into HashMaps, ArrayLists and null.
 */
package net.zalsarix.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HJSON {

    public static final String TAG = "JSONfunctions";

    /**
     * Map keys become strings through toString. Any other value, including Java arrays, which are
     * not Iterable, is returned unchanged for JSONObject or JSONArray to accept.
     */
    public static Object toJSON(Object object) throws JSONException {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable)object)) {
                json.put(toJSON(value));
            }
            return json;
        } else if (object == null) return JSONObject.NULL;
        else {
            return object;
        }
    }

    public static Map<String, Object> objectToMap(JSONObject json) throws JSONException {
        // A HashMap does not keep the key order of the JSON text.
        Map<String, Object> result = new HashMap<String, Object>();
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            result.put(key, fromJson(value));
        }
        return result;
    }

    public static List arrayToList(JSONArray array) throws JSONException {
        List result = new ArrayList();
        for(int i = 0; i < array.length(); i++) result.add(fromJson(array.get(i)));
        return result;
    }

    public static Object fromJson(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        } else if(json instanceof JSONArray) {
            JSONArray arr = (JSONArray)json;
            if(arr.length() == 0) return new ArrayList();
            else return arrayToList(arr);
        } else if(json instanceof JSONObject) {
            return objectToMap((JSONObject)json);
        } else return json;
    }

    /**
     * Reads the file as UTF-8 and parses it as a JSON object. A top-level array, a missing file or
     * malformed text all end in null after the stack trace is printed.
     */
    public static Object loadJSONFromFile(File file) {
        String json ;
        try {
            InputStream is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
            return fromJson(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
