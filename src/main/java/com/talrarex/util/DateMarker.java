/*
 * Turns a marker such as <CURRENTMONTH> in a string, followed by signed offsets like -1m, into a
 * date relative to now. getDateMarkers matches the marker and passes the offset text to
 * getDateMarkerModifiers. getDate then moves the current time to the start of the month or year
 * and applies each offset.
 */
package com.talrarex.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class DateMarker {
	private static Logger log = Logger.getLogger(DateMarker.class);
	private static final String MARKERS_PATTERN = "<CURRENT(DATE|DATETIME|MONTH|YEAR)>";
	private static final String MODIFIERS_PATTERN = "([+-])([0-9]+)([hHdDwWmMyY])"; 
	private MarkerType type;
	private String originalValue;
	private List<DateMarkerModifier> modifiers;
	
	enum MarkerType { DATE, DATETIME, MONTH, YEAR };
	
	public DateMarker(String originalValue, MarkerType type) {
		this.originalValue = originalValue;
		this.type = type;
	}

	public DateMarker(String originalValue, MarkerType type, List<DateMarkerModifier> modifiers) {
		this.originalValue = originalValue;
		this.type = type;
		this.modifiers = modifiers;
	}

	public MarkerType getType() {
		return type;
	}
	
	public String getOriginalValue() {
		return originalValue;
	}
	
	public String getFormatedValue() {
		SimpleDateFormat dateFormat;
		if(type == MarkerType.DATETIME) dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		else dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		return dateFormat.format(getDate());
	}
	
	/**
	 * YEAR falls through into MONTH, so YEAR sets January and day 1 while MONTH sets only day 1.
	 * The time of day is kept in both cases, and DATE and DATETIME use the current moment
	 * unchanged.
	 */
	public Date getDate() {
		Calendar calendar = Calendar.getInstance();
		switch(type) {
		case YEAR:
			calendar.set(Calendar.MONTH, 0);
		case MONTH:
			calendar.set(Calendar.DATE, 1);
		default:
			break;
		}
		// Offsets are added in written order, so <CURRENTYEAR>+1m-1d gives January 31. A null
		// list, as left by the two-argument constructor, means no shift.
		if(modifiers != null) for(DateMarkerModifier modifier : modifiers) calendar.add(modifier.getType().getCalendarField(), modifier.getValue());
		return calendar.getTime();
	}
	
	public static DateMarker getDateMarkers(String value) {
		Matcher matcher = null;
		
		try {
			// Group 1 is the marker type and group 2 the whole run of offsets; for example
			// <CURRENTDATE>+2d-1w gives DATE and +2d-1w.
			String pattern = "<CURRENT(DATE|DATETIME|MONTH|YEAR)>(("+MODIFIERS_PATTERN+")*)";
			matcher = Pattern
					.compile(pattern)
					.matcher(value);
		} catch(Exception e) {
			log.error("Błąd podczas tworzenia wyrażenia regularnego...", e);
			return null;
		}
		
		// Only the first marker that parses is returned. A failing match is logged and the search
		// moves on, and null means no marker was found.
		while(matcher.find()) {
			try {
				String originalValue = matcher.group(0);
				MarkerType type = MarkerType.valueOf(matcher.group(1));
				List<DateMarkerModifier> modifiers = getDateMarkerModifiers( matcher.group(2) );
				return new DateMarker(originalValue, type, modifiers);
			} catch(Exception e) {
				log.error("Nieoczekiwany błąd podczas parsowania znacznika daty", e);
			}
		}
		
		return null;
	}
	
	private static List<DateMarkerModifier> getDateMarkerModifiers(String value) {
		Matcher matcher = Pattern
				.compile(MODIFIERS_PATTERN)
				.matcher(value);
		
		List<DateMarkerModifier> modifiers = new ArrayList<DateMarkerModifier>();
		
		while(matcher.find()) {
			try {
				String sign = matcher.group(1);
				// A digit run too long for an int throws here, so only that offset is logged and
				// dropped.
				int intValue = Integer.parseInt( matcher.group(2) );
				if(sign.equals("-")) intValue *= -1;
				String type = matcher.group(3);
				
				modifiers.add( new DateMarkerModifier(intValue, type) );
			} catch(Exception e) {
				log.error("Nieoczekiwany błąd podczas parsowania modyfikatora znacznika daty", e);
			}
		}
		
		return modifiers;
	}
	
}
