package com.lorlerex.backgroundbeacontracker;

import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes and reads dates as ISO 8601 in UTC with milliseconds, e.g. 2026-12-17T14:33:41.000Z,
 * whatever the phone's time zone. Null stays null.
 */
public class UTCDateTypeAdapter extends TypeAdapter<Date> {

    private static final String ISO_8601_UTC = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    @Override
    public void write(JsonWriter out, Date date) throws IOException {
        if (date == null) {
            out.nullValue();
        } else {
            out.value(format().format(date));
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String value = in.nextString();
        try {
            return format().parse(value);
        } catch (ParseException e) {
            throw new JsonParseException("Not an ISO 8601 UTC date: " + value, e);
        }
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_UTC, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
