package com.valdador.pwfl.license.trial.deserializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Reads trial dates written in other forms than ISO 8601: epoch milliseconds, or the default
 * medium date-time text of Gson (US locale, e.g. "Jan 5, 2024 10:15:30 AM").
 */
public class TrialLicenseDataDeserializer implements JsonDeserializer<Date> {

	@Override
	public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		JsonPrimitive primitive = json.getAsJsonPrimitive();
		if (primitive.isNumber()) {
			return new Date(primitive.getAsLong());
		}
		String text = primitive.getAsString();
		try {
			return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT, Locale.US).parse(text);
		} catch (ParseException e) {
			throw new JsonParseException("Unparseable trial date: " + text, e);
		}
	}
}
