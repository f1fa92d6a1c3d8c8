/*
 * Converts a string into a value of the same type as a sample object: Double, Float, Long,
 * Integer, Boolean or Date, and otherwise the string itself. The two shorter overloads wrap a
 * possibly null DataField in a VariableWrapper and delegate to the three-argument version. That
 * version consults the wrapper only when the sample matches none of the numeric or Boolean types
 * and is not a Date, to detect a DATETIME-typed field. A numeric parse failure yields zero of the
 * sample's type, and a date failure yields null.
 */
package com.talrarex.util;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;

/**
 * Klasa z metodami pomocniczymi do tranformacji wartosci
 * 
 */
public class ParseUtils
{
  private static Logger log = Logger.getLogger(ParseUtils.class);

  private static final List<String> TRUE_CONSTANTS = Arrays.asList("TAK", "on", "true");

  /**
   * Metoda tworzaca obiekt typu object
   * 
   * @param object
   * @param sVariableValue
   * @return
   */
  public static Object SetObjectValue(Object object, String sVariableValue)
  {
    // The cast selects the DataField overload, because a bare null would match both three-argument
    // overloads.
    return SetObjectValue(object, sVariableValue, (DataField) null);
  }

  public static Object SetObjectValue(Object object, String sVariableValue, DataField dataField)
  {
    return SetObjectValue(object, sVariableValue, new VariableWrapper(dataField));
  }

  public static Object SetObjectValue(Object object, String sVariableValue, VariableWrapper varWrapper)
  {
    if (object instanceof Double)
    {
      try
      {
    	  // Null or empty input becomes "0", so it yields 0.0.
    	  if(StringUtils.isEmpty(sVariableValue))
    		  sVariableValue = "0";
    	sVariableValue = sVariableValue.replace(" ", "");
		String sValue = sVariableValue.replaceAll("[\\\\]", "");
		// Commas are read as decimal separators after spaces and backslashes are stripped, so "1
		// 234,5" becomes "1234.5" and then 1234.5.
		sValue = sValue.replaceAll("[,]", ".");
		sValue = sValue.replaceAll("[ ]", "");
        Double dVariableValue = new Double(sValue);
		if (dVariableValue == null)
		{
		  dVariableValue = new Double("0");
		}
		object = dVariableValue;
      }
      catch (Exception ex)
      {
        object = new Double("0");
      }
    }
    else if (object instanceof Float)
    {
      try
      {
      	// Only spaces are removed here, so "1,5" throws and yields 0. Null input also throws and
      	// lands in the catch.
      	sVariableValue = sVariableValue.replace(" ", "");
        object = Float.valueOf(sVariableValue);
      }
      catch (Exception ex)
      {
        object = Float.valueOf("0");
      }
    }
    else if (object instanceof Long)
    {
      try
      {
    	// Text with a fraction, such as "12.0", fails to parse and yields 0; the Integer branch
    	// behaves the same way.
    	sVariableValue = sVariableValue.replace(" ", "");
        object = new Long(sVariableValue);
      }
      catch (Exception ex)
      {
        object = new Long("0");
      }
    }
    else if (object instanceof Integer)
    {
      try
      {
    	sVariableValue = sVariableValue.replace(" ", "");
        object = new Integer(sVariableValue);
      }
      catch (Exception ex)
      {
        object = new Integer("0");
      }
    }
    else if (object instanceof Boolean)
    {
      if (sVariableValue == null)
        sVariableValue = "NIE";
      // The match is exact and case-sensitive, so "True" or "tak" give false. Null becomes "NIE"
      // and so also gives false.
      if (TRUE_CONSTANTS.contains(sVariableValue))
      {
        object = Boolean.valueOf("true");
      }
      else
      {
        object = Boolean.valueOf("false");
      }
    }
    else if (object instanceof Date || isDateTimeField(varWrapper)) {
      try
      {
        // A leading day-month-year date is reordered to year/month/day, so "5-3-2024" becomes
        // "2024/3/5". The remaining backslashes, dashes and dots are then turned into slashes. Any
        // exception, including one from null input, leaves the result null.
        sVariableValue = sVariableValue.replaceAll("^(\\d{1,2})[.-](\\d{1,2})[.-](\\d{4})", "$3/$2/$1");
        sVariableValue = sVariableValue.replaceAll("[\\\\]", "/");
        sVariableValue = sVariableValue.replaceAll("[-]", "/");
        sVariableValue = sVariableValue.replaceAll("[.]", "/");
        Date dt = new Date(Date.parse(sVariableValue));
        object = dt;
      }
      catch (Exception ex)
      {
        object = null;
      }
    }
    else
    {
      // Any other sample type returns the raw string unchanged, including null.
      object = sVariableValue;
    }
    return object;
  }

  public static boolean isDateTimeField(DataField dataField)
  {
    return isDateTimeField(new VariableWrapper(dataField));
  }

  /**
   * Returns true only when the wrapper is not empty and its basic type name equals DATETIME,
   * ignoring case.
   */
  public static boolean isDateTimeField(VariableWrapper varWrapper)
  {
    if (varWrapper.isEmpty())
      return false;

    DataType dtType = varWrapper.getDataType();

    if (dtType != null)
    {
      String sType = dtType.getDataTypes().getBasicType().getType().toString();

      if (sType.compareToIgnoreCase("DATETIME") == 0)
      {
        return true;
      }
    }
    return false;
  }

}
