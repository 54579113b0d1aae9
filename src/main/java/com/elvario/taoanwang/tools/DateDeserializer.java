/*
 * Gson deserializer that parses a JSON string into a Date with a new SimpleDateFormat on each
 * call, so calls share no formatter; a parse failure is rethrown wrapped in JsonParseException.
 */
package com.elvario.taoanwang.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Counterpart of DateSerializer: reads "yyyy-MM-dd HH:mm" strings; anything after the minutes
 * (e.g. seconds) is ignored.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // With no locale or time zone given, the device's default time zone applies, and parsing
        // is lenient by default.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            return sdf.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
