package com.talrarex.util.json.extjs.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarex.database.DBManagement;

/**
 * Gson odpowiedzi dla siatek ExtJS: daty w formacie starszych klas (yyyy-MM-dd HH:mm:ss).
 */
public class GsonFactory {

	private static final Gson GSON = new GsonBuilder().setDateFormat(DBManagement.CONST_DATEFORMAT).create();

	public static Gson getGson() {
		return GSON;
	}
}
