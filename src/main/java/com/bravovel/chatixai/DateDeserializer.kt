/*
 * Turns a JSON number into a Date for Gson, which uses it for every Date field decoded by the
 * Retrofit client.
 */
package com.bravovel.chatixai

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class DateDeserializer : JsonDeserializer<Date> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Date {
        // The value is read as a whole number, then parsed as text with a seconds-only pattern in
        // UTC.
        val seconds = json.asLong.toString()
        val formatter = SimpleDateFormat("ss")
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.parse(seconds)!!
    }

}
