/*
 * Gson adapter for Joda DateTime values. Reading tries the supplied formatter first and falls back
 * to Gson's own Date handling; writing emits the DateTime's ISO 8601 string.
 */
package com.quaravex.mmplaylistapp.helpers.jodatime;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeSerializer implements JsonDeserializer<DateTime>, JsonSerializer<DateTime>
{
    /**
     * Only deserialize uses this formatter; serialize does not read it.
     */
    private DateTimeFormatter formatter;

    public DateTimeSerializer(DateTimeFormatter formatter)
    {
        this.formatter = formatter;
    }

    @Override
    public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        DateTime result;
        try
        {
            result = DateTime.parse(json.getAsString(), formatter);
        }
        catch(IllegalArgumentException e)
        {
            // A string the formatter rejects goes to whatever Date adapter the Gson context holds,
            // and the result is wrapped in a DateTime. If that adapter also fails, its exception
            // propagates to the caller.
            Date date = context.deserialize(json, Date.class);
            result = new DateTime(date);
        }
        return result;
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.toString());
    }

}
