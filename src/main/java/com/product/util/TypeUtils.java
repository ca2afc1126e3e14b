package com.product.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * fastjson's conversions, and the JSON forms of beans that the data components use.
 */
public class TypeUtils extends com.alibaba.fastjson.util.TypeUtils {

    /**
     * The object as a JSONObject; its null values are kept when writeNull is true.
     */
    public static JSONObject toJSONObj(Object object, boolean writeNull, SerializerFeature... features) {
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        }
        List<SerializerFeature> all = new ArrayList<>(List.of(features));
        if (writeNull) {
            all.add(SerializerFeature.WriteMapNullValue);
        }
        return JSON.parseObject(JSON.toJSONString(object, all.toArray(new SerializerFeature[0])));
    }

    /**
     * The object as fastjson structures (JSONObject, JSONArray or a plain value); its null values
     * are kept when writeNull is true.
     */
    public static Object toJSON(Object object, boolean writeNull) {
        return JSON.parse(writeNull ? JSON.toJSONString(object, SerializerFeature.WriteMapNullValue) : JSON.toJSONString(object));
    }

    public static <T> T toJavaObject(Map<String, Object> map, Class<T> clazz) {
        return castToJavaBean(map, clazz);
    }

    /**
     * The object with each value passed through the filter; a value it turns to null is dropped.
     */
    public static Object filter(JSONObject object, ValueFilter filter) {
        return JSON.parseObject(JSON.toJSONString(object, filter));
    }

    /**
     * The rows under the key, each cast to the class.
     */
    public static <T> List<T> getList(JSONObject object, String key, Class<T> clazz) {
        List<T> response = new ArrayList<>();
        for (Object row : (Collection<?>) object.get(key)) {
            response.add(castToJavaBean(row, clazz));
        }
        return response;
    }
}
