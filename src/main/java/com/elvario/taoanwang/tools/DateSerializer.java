/*
 * Gson serializer that writes a Date as a "yyyy-MM-dd HH:mm" string, dropping seconds and using
 * the device's default time zone.
 */
package com.elvario.taoanwang.tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateSerializer implements JsonSerializer {
    @Override
    public JsonElement serialize(Object t, Type type, JsonSerializationContext jsonSerializationContext) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The cast requires t to be a Date, so the serializer must only be registered for Date
        // values.
        return new JsonPrimitive(sdf.format((Date) t));
    }
}
