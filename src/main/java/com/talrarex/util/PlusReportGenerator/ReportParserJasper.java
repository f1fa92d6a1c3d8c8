package com.talrarex.util.PlusReportGenerator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ReportParserJasper
{
    public static Logger log = Logger.getLogger(ReportParserJasper.class);
    
    public static final String DATA_SOURCE_KEY_ACTIVITY_CONTEXT_MAP   =   "acm";
    public static final String DATA_SOURCE_KEY_PROCESS_CONTEXT_MAP    =   "pcm";
    

	public static final String MARKER_SEPARATOR          =   "^";
    public static final String MARKER_CURRENCY           =   "CURR";
    public static final String MARKER_PERCENT            =   "PERC";
    public static final String MARKER_DATE               =   "DATE";
    public static final String MARKER_REAL_USER_NAME     =   "RUN";
    
    Map<String,Map<String,?>> dataSourcesMap;
    
    private String emptyValue = null;
    
    /*
     * Konstruktor, ktory jako parametr przyjmuje mape zrodel danych
     * format:  <nazwa mapy z danymi , mapa z danymi>
     */
    public ReportParserJasper(Map<String,Map<String,?>> dataSourcesMap )
    {
        this.dataSourcesMap = dataSourcesMap;
    }


    public String getEmptyValue() {
        return emptyValue;
    }

    public void setEmptyValue(String emptyValue) {
        this.emptyValue = emptyValue;
    }
    
    private String parseMarkerValue(String sValueMarker, Object object)
            throws NullPointerException, IllegalArgumentException, BaseException
    {
        if (object == null)
        {
            // A missing value is rendered as emptyValue, which is null unless set, for every
            // marker.
            return emptyValue;
        }
        
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so it
        // must not be shared as a field.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        if (StringUtils.isBlank(sValueMarker))
        {
            return String.valueOf(object); // domyslnie rzutuj na String
        }
        
        if (sValueMarker.compareTo(MARKER_DATE) == 0)
        {
            if (object instanceof Long)
            {
                Date dateTMP = new Date();
                dateTMP.setTime((Long)object);
                return simpleDateFormat.format(dateTMP);
            }

            if (object instanceof Date)
            {
                return simpleDateFormat.format((Date)object);
            }

            try
            {
                String sTemp = (String) object;
                sTemp = sTemp.replaceAll("-","/");

                // Keeps only the text before the first dot, so a value such as "2020-01-02
                // 10:00:00.0" loses its fraction part; a value with no dot makes substring throw
                // and the catch below returns the raw string.
                sTemp = sTemp.substring(0, sTemp.indexOf('.') );
                // The dashes were swapped for slashes because the default-locale DateFormat parses
                // the date in that form; any parse failure falls through to the catch and returns
                // the input unchanged.
                return simpleDateFormat.format(DateFormat.getDateInstance().parse(sTemp));
            }
            catch (Exception e)
            {
                // On any failure the original string is shown as is; a non-String object here
                // would throw ClassCastException again from this line.
                return (String)object;
            }
        } // koniec MARKER_DATE
        
        if (sValueMarker.compareTo(MARKER_PERCENT) == 0)
        {
            if (object instanceof Long)
            {
                Long lProc = (Long)object;

                // Long times 100 is a long, so Math.round takes the double overload and returns
                // long, not int; for a Long the value is always whole, e.g. 5 gives "5.0" then
                // "5.00".
                int iProc = Math.round((lProc) * 100 );
                float fProc = (float) iProc /100;
                String sProc = String.valueOf(fProc);
                // String.valueOf of a float always contains a dot for ordinary values, so this
                // pads a single decimal to two, e.g. 12.5 becomes "12.50".
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sProc+="0";
                return sProc;
            }
            else if (object instanceof Float || object instanceof Double)
            {
                float fProc = ((Number) object).floatValue();

                // Rounds to two decimals through an int: 3.14159 times 100 is 314.159, rounded to
                // 314, divided back to 3.14.
                int iProc = Math.round((fProc) * 100 );
                fProc = (float) iProc /100;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sProc+="0";
                return sProc;
            }
            else
            {
                //object instanceOf String
                
                String sTmp = (String)object;
                // Spaces and a comma decimal separator are removed so Float.parseFloat accepts
                // input like "1 234,5"; unparsable text throws NumberFormatException to the
                // caller.
                sTmp = sTmp.replaceAll(" ", "");
                sTmp = sTmp.replaceAll(",",".");
                
                float fProc = Float.parseFloat(sTmp);
                int iProc = Math.round((fProc) * 100 );
                fProc = (float) iProc /100;
                String sProc = String.valueOf(fProc);
                if (sProc.substring(sProc.indexOf("."),sProc.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sProc+="0";
                return sProc;
            }
        } // koniec MARKER_PERCENT
        
        if (sValueMarker.compareTo(MARKER_REAL_USER_NAME) == 0)
        {
            String sRealUserName =  emptyValue;
            // The cast assumes the object is a String user name; any other type throws
            // ClassCastException.
            if (!StringUtils.isBlank((String)object))
            {
                sRealUserName = Shark.getInstance().getAdminInterface().
                        getUserGroupAdministration().getUserRealName((String)object);  
            }
            
            return sRealUserName;
        }// koniec MARKER_REAL_USER_NAME
        
        if (sValueMarker.compareTo(MARKER_CURRENCY) == 0)
        {
        	if (object instanceof Long)
            {
                Long lCurr = (Long)object;

                String sCurr = BigDecimal.valueOf(lCurr).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0)
                	dotPos = sCurr.indexOf(",");
                
                // Walks left from the decimal point and inserts a space every three digits; k
                // moves down, so earlier insertions never shift the positions still to visit, e.g.
                // "1234567.50" becomes "1 234 567.50".
                for(int k = dotPos; k > -1; k-- )
                {
                    if((dotPos-k)%3==0 && k!=dotPos) // separator tysiecy
                    {
                        sCurr = sCurr.substring(0, k)+" " +sCurr.substring(k);;
                    }
                }
                
                // Padding runs after grouping; the group spaces are all left of the dot, so the
                // decimal part measured here is unchanged.
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sCurr+="0";
                return sCurr;
            }
            else if (object instanceof Float)
            {
                float fCurr = (Float) object;

                String sCurr = new BigDecimal(String.valueOf(fCurr)).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0)
                	dotPos = sCurr.indexOf(",");
                
                for(int k = dotPos; k > -1; k-- )
                {
                    if((dotPos-k)%3==0 && k!=dotPos) // separator tysiecy
                    {
                        sCurr = sCurr.substring(0, k)+" " +sCurr.substring(k);;
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sCurr+="0";
                return sCurr;
            }
            else if (object instanceof Double)
            {
            	Double dCurr = (Double) object;

                String sCurr = BigDecimal.valueOf(dCurr).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0)
                	dotPos = sCurr.indexOf(",");
                
                for(int k = dotPos; k > -1; k-- )
                {
                    if((dotPos-k)%3==0 && k!=dotPos) // separator tysiecy
                    {
                        sCurr = sCurr.substring(0, k)+" " +sCurr.substring(k);;
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sCurr+="0";
                return sCurr;
            }
            else
            {
                //object instanceOf String
                
                String sTmp = (String)object;
                sTmp = sTmp.replaceAll(" ", "");
                sTmp = sTmp.replaceAll(",",".");
                
                String sCurr = new BigDecimal(sTmp).setScale(2, RoundingMode.HALF_UP).toPlainString();
                int dotPos = sCurr.indexOf(".");
                if (dotPos < 0)
                	dotPos = sCurr.indexOf(",");
                
                for(int k = dotPos; k > -1; k-- )
                {
                    if((dotPos-k)%3==0 && k!=dotPos) // separator tysiecy
                    {
                        sCurr = sCurr.substring(0, k)+" " +sCurr.substring(k);
                    }
                }
                if (sCurr.substring(sCurr.indexOf("."),sCurr.length()).length()<3) //jezeli dziesietnych miejsc po przecinku mniej niz 2 dopelnij
                    sCurr+="0";
                return sCurr;
            }
        } //koniec MARKER_CURRENCY
         
        // An unknown marker yields emptyValue rather than the raw value.
        return emptyValue;
  
    } // koniec parseMarkerValue
    
    /*
     * Metoda pobierajaca ze lancucha znakow znacznik (marker) wystepujacy po ostatnim separatorze "^"
     * np: dla parametru wfVar.Engeniering^DATE
     * metoda ma zwrocic sam znacznik tj. "DATE"
     */
    private String getValueMarker(String value)
            throws NullPointerException, IndexOutOfBoundsException
    {
        // Only text after the last separator counts, so "a.b^X^DATE" gives "DATE"; a trailing "^"
        // gives an empty marker, which prints the raw value.
        if(value.contains(MARKER_SEPARATOR))
        {
            int iPosition = value.lastIndexOf(MARKER_SEPARATOR);
            return value.substring(iPosition + 1);
        }
        
        // nie ma markera, zwroc pusty lancuch
        return "";
    } // koniec getValueMarker
    
    /*
     * Metoda pobierajaca obiekt, ktory jest identyfikowany poprzez przekazywany parametr
     * np: przekazywany poprzez parametr jest  wfVar.Engeniering suffix ^MARKER
     * metoda ma zwrocic sam obiekt ktory znajduje sie pod nazwa Engeniering.
     */ 
	private Object getValueObject(String value)
            throws PatternSyntaxException, ClassCastException, NullPointerException
    {
        // The value must have exactly one dot, as "source.name^MARKER"; anything else resolves to
        // emptyValue.
        String[] sIds = value.split("\\.");
        if(sIds.length == 2)
        {
            String sSourceId = sIds[0]; //wfVar jrWierszeStawek
            // The marker is cut from the name at the first "^", while getValueMarker takes the
            // text after the last one.
            String[] sValue = sIds[1].split("\\^");
            String sValueId = sValue[0]; //np.: Engeniering
            // The source map is looked up by the text before the dot, e.g. "acm" or "pcm"; a key
            // present with a null value still returns null.
            if (dataSourcesMap.containsKey(sSourceId) && 
                    dataSourcesMap.get(sSourceId).containsKey(sValueId) )
            {
                return dataSourcesMap.get(sSourceId).get(sValueId);
            }
            
            return emptyValue;
        }

        return emptyValue;
    }// koniec getValueObject
    

    public String convertValue(String value)
            throws BaseException
            {
        
        String marker = getValueMarker(value);
        Object object = getValueObject(value);        
        return parseMarkerValue(marker, object);
    } // koniec convertValue

    /*
     * metoda odpowiedzialna za pobranie wartosci z mapy na ktorej operuje (np. wfVar) oraz je przetworzenie.
     * metoda zwraca tablice Stringow.
     * Przyklad uzycia:
     * Na wejsciu mamy wartosc jrWiersze.engeniering^DATE, jrWiersze to jakas lista.
     *  Po wywolaniu tej metody otrzymamy tablice elementow, gdzie kazdy element to String.
     *  W tym przykladzie kazdy z elementow odwrzucimy na date
     */
    public String[] convertTableValue(String value)
            throws BaseException
            {
        
        String marker = getValueMarker(value);
        Object object = getValueObject(value);
        
        if(object instanceof String)  
        {
            // A String is treated as a semicolon-separated list, each part formatted with the same
            // marker.
            String[] sValuesTMP = ((String)object).split(";");
            String[] returnValue = new String[sValuesTMP.length];
            for(int i =0; i<sValuesTMP.length; i++)
            {
                returnValue[i] = parseMarkerValue(marker, sValuesTMP[i]);
            }
            return returnValue;
       }

        if(object instanceof Object[])
        {
            Object[] oValuesTMP = (Object[])object;
            String[] returnValue = new String[oValuesTMP.length];
            for(int i =0; i<oValuesTMP.length; i++)
            {
                returnValue[i] = parseMarkerValue(marker, oValuesTMP[i]);
            }
            return returnValue;
        } 

        
        if(object instanceof List<?>)
        {
            List<?> listTMP = (List<?>)object;
            String[] returnValue = new String[listTMP.size()];
            for(int i =0; i<listTMP.size(); i++)
            {
            	returnValue[i] = parseMarkerValue(marker, listTMP.get(i));
            }
            return returnValue;
        }
        
        log.warn("UWAGA! Nie udalo się przetworzyc danych dla parametru: "+value);
        // Returns null, not an empty array, for a missing value or one that is not a String, array
        // or List.
        return null;
        
    } // koniec convertTableValue
    
    

}
