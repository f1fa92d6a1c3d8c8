/*
 * Turns a text report schema into a document title plus an ordered list of report elements,
 * resolving references of the form source.variable^MARKER against nested data-source maps.
 * parsePdfSchema splits the schema into sections and handles each one as a title, a barcode, a
 * bordered table or a plain name/value block. Each piece of data passes through getValueMarker and
 * getValueObject, or getValueDescription for headings, and is then formatted by parseMarkerValue
 * as a date, percent, currency, real user name or label. State shared across calls is limited to
 * emptyValue, which stands in for missing or blank values, and oMessage, whose bundle locale seeds
 * the decimal symbols. Every other value lives in locals, so one instance can parse several
 * schemas in turn.
 */
package com.talrarex.util.PlusReportGenerator;

import com.talrarex.i18n.I18N;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.CastUtils;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ReportParser {

	/**
	 * Supplies the locale whose DecimalFormatSymbols are used in LABEL and CURR formatting; the
	 * decimal separator is then forced to a dot, so only the remaining symbols follow that locale.
	 */
	public I18N oMessage = new I18N();
	
	/**
	 * Obiekt do obslugi zapisu w logu
	 */
	public static Logger log = Logger.getLogger(ReportParser.class);
	public final static String DATA_SOURCE_KEY_ACTIVITY_CONTEXT_MAP = "activityContext";
	public final static String DATA_SOURCE_KEY_PROCESS_CONTEXT_MAP = "processContext";
	/**
	 * Data source that getValueDescription consults to turn a variable id into a display name;
	 * when this source or the id is absent, the id itself is shown.
	 */
	public final static String DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP = "processVariableNames";
	
	/**
	 * Splits the whole schema into sections, each handled on its own by parsePdfSchema; newlines
	 * are removed before the split.
	 */
	public final static String DOCUMENT_SECTIONS_SEPARATOR = "<newDocumentSection>";
	
	/**
	 * Splits a section into elements; inside a table each element becomes one column, and inside a
	 * plain section each element becomes one name/value row.
	 */
	public final static String TAG_SECTION = "<section>";
	/**
	 * Prefix placed before every value of a braced group in a plain section, so a group of two
	 * values yields text such as <element>A<element>B.
	 */
	public final static String TAG_ELEMENT = "<element>";
	public final static String TAG_TABLE_BEGIN = "<table>";
	public final static String TAG_TABLE_END = "</table>";
	public final static String TAG_TITLE_BEGIN = "<title>";
	public final static String TAG_TITLE_END = "</title>";
	public final static String TAG_BARCODE_BEGIN = "<barcode>";
	public final static String TAG_BARCODE_END = "</barcode>";
	/**
	 * The first element of a plain section may start with <columnAmount>n</columnAmount> to spread
	 * its rows over n name/value column pairs.
	 */
	public final static String TAG_COLUMN_AMOUNT_BEGIN = "<columnAmount>";
	public final static String TAG_COLUMN_AMOUNT_END = "</columnAmount>";
	/**
	 * A table section may start with <columnWidths>w1;w2;...</columnWidths>; either every width
	 * parses as a float or none is used.
	 */
	public final static String TAG_COLUMN_WIDTHS_BEGIN = "<columnWidths>";
	public final static String TAG_COLUMN_WIDTHS_END = "</columnWidths>";
	/**
	 * Separates a reference from its formatting marker, as in processContext.amount^CURR; only the
	 * first caret counts.
	 */
	public final static String MARKER_SEPARATOR = "^";
	/**
	 * Marks literal text: an element such as Total^LABEL is shown as Total, and in plain sections
	 * a leading label acts as the heading.
	 */
	public final static String MARKER_LABEL = "LABEL";
	public final static String MARKER_CURRENCY = "CURR";
	public final static String MARKER_PERCENT = "PERC";
	public final static String MARKER_DATE = "DATE";
	public final static String MARKER_REAL_USER_NAME = "RUN";

	/**
	 * Text substituted for null values, blank values and unknown markers; an unset or empty system
	 * property yields the empty string.
	 */
	private String emptyValue;
	
	public ReportParser() {
		// The local variable shadows the field; null or empty property values fall back to the
		// empty string, while a whitespace-only value is kept as it is.
		String emptyValue = SystemProperties.getString(DefinedSystemParameter.REPORT_PDF_EMPTYVALUE);
		this.emptyValue = StringUtils.isNotEmpty(emptyValue) ? emptyValue : "";
	}

	public String getEmptyValue() {
		return emptyValue;
	}

	/**
	 * Changes the substitute text for later calls; null is accepted and is then returned for blank
	 * values.
	 */
	public void setEmptyValue(String emptyValue) {
		this.emptyValue = emptyValue;
	}

	public String fillEmptyString(String tmpVal) {
		// Blank means null, empty or whitespace only, so a value of a few spaces is replaced as
		// well.
		if ( StringUtils.isBlank(tmpVal) ) {
			return emptyValue;
		} else {
			return tmpVal;
		}
		
	}
	
	/**
	 * Formats one resolved value according to its marker; the marker must not be null, and a null
	 * value short-circuits to emptyValue before any marker is checked.
	 */
	private String parseMarkerValue(String sValueMarker, Object object) 
	throws NullPointerException, IllegalArgumentException, BaseException {
		
		if ( object == null ) {
			return emptyValue;
		}
		
		// formatowanie daty
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		
		// brak markera lub marker LABEL - formatowane sa tylko liczby zmiennoprzecinkowe
		if (sValueMarker.compareTo(MARKER_LABEL) == 0 || sValueMarker.compareTo("") == 0 ) {

			// Only floating types are rounded to two decimals, so 3.14159 becomes 3.14; Integer,
			// Long and strings pass through String.valueOf unchanged.
			if ( object instanceof Double || object instanceof Float ) {
				
				DecimalFormat df = new DecimalFormat("0.00");
		        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(oMessage.getBundle().getLocale());
		        // Forcing the dot keeps the output the same whatever decimal separator the bundle
		        // locale uses.
		        decimalFormatSymbols.setDecimalSeparator('.');
	    		df.setDecimalFormatSymbols(decimalFormatSymbols);
	    		
				object = df.format(object);
			}
			return String.valueOf(object);
			
		// formatowanie daty
		} else if (sValueMarker.compareTo(MARKER_DATE) == 0) {
			// A Long is taken as milliseconds since the epoch.
			if ( object instanceof Long ) {
				Date dateTMP = new Date();
				dateTMP.setTime((Long) object);
				return simpleDateFormat.format(dateTMP);
			} else if ( object instanceof Date ) {
				return simpleDateFormat.format((Date)object);
			} else {
				try {
					// obiekt jest typu String, data jest obcinana do pierwszej kropki
					String sTemp = ((String)object).replaceAll("-","/");
					// Text with no dot makes substring throw, so it lands in the catch and is
					// returned as it stands; the same happens to any text Date.parse rejects.
					sTemp = sTemp.substring(0,sTemp.indexOf('.'));
					long time = Date.parse(sTemp);
					
					Date dateTMP = new Date();
					dateTMP.setTime(time);
					
					return simpleDateFormat.format(dateTMP);
				} catch ( Exception e ) {
					return (String)object;
				}
			}

		// formatowanie procentów
		} else if (sValueMarker.compareTo(MARKER_PERCENT) == 0) {
			// Percent values are rounded to two decimals and printed with at least two decimal
			// digits, without scaling: a Long 5 goes to 500, then 5.0, then 5.00.
			if ( object instanceof Long ) {
				Long lProc = (Long)object;
				// The long product widens to float, so the float overload of Math.round is chosen
				// and its int result fits iProc.
				int iProc = Math.round( lProc.longValue() * (long)100 );
				float fProc = (float) iProc / (float)100;
				
				String sProc = String.valueOf(fProc);
				// Pads a single decimal digit to two, as in 5.0 to 5.00.
				if ( sProc.substring( sProc.indexOf(".") , sProc.length() ).length() < 3 ) {
					sProc = sProc + "0";
				}
				return sProc;
				
			} else if ( object instanceof Float || object instanceof Double ) {
				// Example: 0.125 scales to 12.5, rounds to 13 and gives 0.13.
				float fProc = ((Number)object).floatValue();
				int iProc = Math.round( fProc * 100F );
				fProc = (float) iProc / (float)100;
				
				String sProc = String.valueOf(fProc);				
				if ( sProc.substring( sProc.indexOf(".") , sProc.length() ).length() < 3 ) {
					sProc = sProc + "0";
				}
				return sProc;
				
			} else {
				// Any other object is cast to String; spaces are dropped and a comma is read as
				// the decimal point, so 12,5 gives 12.50, while text that does not parse throws
				// NumberFormatException to the caller.
				String sTmp = ((String)object);
				sTmp = sTmp.replaceAll(" ", "");
				sTmp = sTmp.replaceAll(",", ".");
				
				float fProc = Float.parseFloat( sTmp ); 
				int iProc = Math.round( fProc * 100F );
				fProc = (float) iProc / (float)100;
				
				String sProc = String.valueOf(fProc);				
				if ( sProc.substring( sProc.indexOf(".") , sProc.length() ).length() < 3 ) {
					sProc = sProc + "0";
				}
				return sProc;
			}
			
		// robienie z nazwy usera jego realnej nazwy
		} else if (sValueMarker.compareTo(MARKER_REAL_USER_NAME) == 0) {
			// Blank input leaves emptyValue as the result; the value is cast to String, so the
			// login must be text.
			String sRealUserName = emptyValue;
			
			if ( !StringUtils.isBlank( (String)object) ) {
				String sUserName = (String) object;
				
				// Semicolon-separated logins are resolved one by one and rejoined: a;b gives the
				// real name of a, a semicolon, then the real name of b, and any login that fails
				// to resolve is kept as given.
				if ( sUserName.contains(";") ) {
					String[] asUsersName = sUserName.split(";");
					StringBuilder sbRealUserName = new StringBuilder();
					for ( String sOneUserName : asUsersName ) {
						
						// Puts the separator before every name except the first.
						if ( sbRealUserName.length() != 0 ) {
							sbRealUserName.append(";");
						}
						String sOneRealUserName = sOneUserName;
						
						try {
					        sOneRealUserName = Shark.getInstance()
									.getAdminInterface().getUserGroupAdministration()
									.getUserRealName(sOneUserName);
						} catch (Exception e) {
							log.error("Error during changing username to realname: " + sOneUserName + ":" + e.getMessage(), e);
						}
						
						sbRealUserName.append(sOneRealUserName);
					}
					sRealUserName = sbRealUserName.toString();
				} else {
					// A single login is resolved the same way; on failure the login itself is
					// returned and the error logged.
					try {
						sRealUserName = Shark.getInstance()
								.getAdminInterface().getUserGroupAdministration()
								.getUserRealName((String) object);
					} catch (Exception e) {
						sRealUserName = (String) object;
						log.error("Error during changing username to realname: " + sRealUserName + ":" + e.getMessage(), e);
					}
				}
			}
			return sRealUserName;
			
		// formatowanie wartosci walutowych	
		} else if ( sValueMarker.compareTo(MARKER_CURRENCY) == 0 ) {
			
			// Long, Float and Double share the same steps: getNumberAsCurrencyValue fixes two
			// decimals, then a space goes in every three digits to the left of the decimal point.
			if ( object instanceof Long ) {
				String sCurr = getNumberAsCurrencyValue(object);
					
				// wstawienie spacji jako separatora tysiecy przed separatorem dziesietnym (kropka lub przecinek)
				String dotShape = ".";
				int dotPos = sCurr.indexOf(dotShape);
				if ( dotPos < 0 ) {
					dotShape = ",";
					dotPos = sCurr.indexOf(dotShape);
				}
				// Walks left from the decimal point and inserts a space at each multiple of three;
				// an insertion only shifts text right of k, so the lower indices still to be
				// visited stay valid. Example: 1234567.50 gets a space at index 4 and then at 1,
				// giving 1 234 567.50. For -123.00 the only candidate follows the minus sign,
				// which is not a digit, so no space is added.
				for ( int k = dotPos; k > -1; --k ) {
					if ( (dotPos - k) % 3 == 0 && k != dotPos && k > 0 && Character.isDigit(sCurr.charAt(k - 1)) ) {
						sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
					}
				}
				// Pads one decimal digit to two; when no separator is found, dotPos is -1, the
				// loop above does not run and nothing is padded.
				if ( sCurr.indexOf(dotShape) != -1 && sCurr.substring(sCurr.indexOf(dotShape),sCurr.length()).length() < 3 ) {
					sCurr = sCurr + "0";
				}
				return sCurr;
				
			} else  if ( object instanceof Float ) {
				// Float values take the same steps as the Long branch.
				String sCurr = getNumberAsCurrencyValue(object);
				
				// wstawienie spacji jako separatora tysiecy przed separatorem dziesietnym (kropka lub przecinek)
				String dotShape = ".";
				int dotPos = sCurr.indexOf(dotShape);
				if ( dotPos < 0 ) {
					dotShape = ",";
					dotPos = sCurr.indexOf(dotShape);
				}
				for ( int k = dotPos; k > -1; --k ) {
					if ( (dotPos - k) % 3 == 0 && k != dotPos && k > 0 && Character.isDigit(sCurr.charAt(k - 1)) ) {
						sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
					}
				}
				if ( sCurr.indexOf(dotShape) != -1 && sCurr.substring(sCurr.indexOf(dotShape),sCurr.length()).length() < 3 ) {
					sCurr = sCurr + "0";
				}
				return sCurr;			

			} else if ( object instanceof Double) {
				// Double values take the same steps as the Long branch.
				String sCurr = getNumberAsCurrencyValue(object);
				
				// wstawienie spacji jako separatora tysiecy przed separatorem dziesietnym (kropka lub przecinek)
				String dotShape = ".";
				int dotPos = sCurr.indexOf(dotShape);
				if ( dotPos < 0 ) {
					dotShape = ",";
					dotPos = sCurr.indexOf(dotShape);
				}
				for ( int k = dotPos; k > -1; --k ) {
					if ( (dotPos - k) % 3 == 0 && k != dotPos && k > 0 && Character.isDigit(sCurr.charAt(k - 1)) ) {
						sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
					}
				}
				if ( sCurr.indexOf(dotShape) != -1 && sCurr.substring(sCurr.indexOf(dotShape),sCurr.length()).length() < 3 ) {
					sCurr = sCurr + "0";
				}
				return sCurr;			

			} else {
				// Any other object is cast to String; blank text gives 0 here, not emptyValue.
				String sTmp = ((String)object);
				String sCurr = "0";
				if ( !StringUtils.isBlank( sTmp ) ) {
					sTmp = sTmp.replaceAll(" ", "");
					sTmp = sTmp.replaceAll(",", ".");
					
					// Spaces are stripped and a comma becomes the decimal point, so 1 234,5 reads
					// as 1234.5; text that uses a comma as the thousands mark becomes something
					// like 1.234.5 and throws NumberFormatException.
					double dCurr = Double.parseDouble( sTmp ); 
					// zaokraglenie
					long lCurr = Math.round( dCurr * (double)100 );
					dCurr = (double)lCurr / (double)100;
					
					DecimalFormat df = new DecimalFormat("0.00");
			        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(oMessage.getBundle().getLocale());
			        decimalFormatSymbols.setDecimalSeparator('.');
		    		df.setDecimalFormatSymbols(decimalFormatSymbols);		    		
		    		sCurr = df.format(dCurr);

					// wstawienie spacji jako separatora tysiecy przed separatorem dziesietnym (kropka lub przecinek)
					String dotShape = ".";
					int dotPos = sCurr.indexOf(dotShape);
					if ( dotPos < 0 ) {
						dotShape = ",";
						dotPos = sCurr.indexOf(dotShape);
					}
					for ( int k = dotPos; k > -1; --k ) {
						if ( (dotPos - k) % 3 == 0 && k != dotPos && k > 0 && Character.isDigit(sCurr.charAt(k - 1)) ) {
							sCurr = sCurr.substring(0, k) + " " + sCurr.substring(k);
						}
					}
					if ( sCurr.indexOf(dotShape) != -1 && sCurr.substring(sCurr.indexOf(dotShape),sCurr.length()).length() < 3 ) {
						sCurr = sCurr + "0";
					}
				} 
				return sCurr;
			}

		// format nieznany
		} else {
			// Unrecognised markers give emptyValue; this includes marker text holding another
			// caret, such as CURR^x, because getValueMarker keeps everything after the first
			// caret.
			return emptyValue;
		}
	}

	/**
	 * Builds the BigDecimal from the decimal string form, so a Float 1.1f becomes 1.10 and not its
	 * exact binary value, then rounds half up to two places: 2.345 gives 2.35 and a Long 5 gives
	 * 5.00.
	 */
	private String getNumberAsCurrencyValue(Object object) {
		BigDecimal bigDecimal = new BigDecimal(String.valueOf(object));
		bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
		return bigDecimal.toString();
	}

	private String getValueMarker(String value)
			throws NullPointerException, IndexOutOfBoundsException {
		// Returns everything after the first caret, such as CURR for processContext.amount^CURR,
		// or an empty string when there is no caret; parseMarkerValue treats the empty marker like
		// LABEL.
		if (value.contains(MARKER_SEPARATOR)) {
			return value.substring(value.indexOf(MARKER_SEPARATOR) + 1);
		}
		return "";
	}

	private Object getValueObject(
			Map<String, Map<String, Object>> dataSourcesMap, String value)
			throws PatternSyntaxException, ClassCastException,
					NullPointerException {
		// A reference needs exactly one dot, and anything else is literal text with a trailing
		// ^LABEL stripped: Total^LABEL returns Total and 1.2.3 returns itself. Literal text
		// holding exactly one dot is therefore read as a reference.
		String[] sIds = value.split("\\.");
		if (sIds.length != 2 && value.endsWith(MARKER_SEPARATOR.concat(MARKER_LABEL))) {
			return value.substring(0, value.indexOf(MARKER_SEPARATOR));
		}else if (sIds.length != 2) {
			return value;
		}
		// Looks up the source map, then the variable named before the caret; an unknown variable
		// yields null, which parseMarkerValue renders as emptyValue, while a null source map makes
		// the second get throw NullPointerException.
		String sSourceId = sIds[0]; // identyfikator źródła, z którego będą
									// pochodziły dane
		String[] sValue = sIds[1].split("\\".concat(MARKER_SEPARATOR));
		String sValueId = sValue[0]; // nazwa zmiennej, której wartość mamy
										// wyciągnąć z
										// data source'a
		return dataSourcesMap.get(sSourceId).get(sValueId);
	}

	private String getValueDescription(
			Map<String, Map<String, Object>> dataSourcesMap, String value)
			throws PatternSyntaxException, ClassCastException,
					NullPointerException {
		// Literal text is handled as in getValueObject, so a label's heading is its own text.
		String[] sIds = value.split("\\.");
		if (sIds.length != 2 && value.endsWith(MARKER_SEPARATOR.concat(MARKER_LABEL))) {
			return value.substring(0, value.indexOf(MARKER_SEPARATOR));
		}else if (sIds.length != 2) {
			return value;
		}
		// For a reference only the variable name matters: the source id is ignored, and the
		// processVariableNames source maps the name to a display name, falling back to the name
		// itself.
		String[] sValue = sIds[1].split("\\".concat(MARKER_SEPARATOR));
		String sValueId = sValue[0]; // nazwa zmiennej, której opis mamy
										// wyciągnąć z
										// data source'a
		if ( dataSourcesMap.containsKey(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP) 
				&& dataSourcesMap.get(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP).containsKey(sValueId) ) {
			return (String)dataSourcesMap.get(DATA_SOURCE_KEY_PROCESS_VARIABLE_NAMES_MAP).get(sValueId);
		} else {
			return sValueId;
		}
	}

	/**
	 * Resolves and formats a single reference or literal; for example, processContext.amount^CURR
	 * with the Double 1234.5 gives 1 234.50.
	 */
	private String convertValue(Map<String, Map<String, Object>> dataSourcesMap,
			String value) throws Exception {
		String marker = getValueMarker(value);
		Object object = getValueObject(dataSourcesMap, value);
		return parseMarkerValue(marker, object);
	}

	/**
	 * Produces one formatted string per entry of a multi-valued variable, or returns null when the
	 * resolved value is null or of another type, which callers treat as a column without values.
	 */
	private String[] convertTableValue(
			Map<String, Map<String, Object>> dataSourcesMap, String value)
			throws Exception {
		String marker = getValueMarker(value);
		Object object = getValueObject(dataSourcesMap, value);

		if (object instanceof String) {
			// zmienia str "1;2;3" na tablicę {1,2,3}
			String[] sValuesTMP = ((String) object).split(";");
			String returnValue[] = new String[sValuesTMP.length];

			for (int i = 0; i < sValuesTMP.length; ++i) {
				returnValue[i] = parseMarkerValue(marker, sValuesTMP[i]);
			}
			return returnValue;
		} else if (object instanceof Object[]) {
			Object[] oValuesTMP = (Object[])object;
			String returnValue[] = new String[oValuesTMP.length];

			for (int i = 0; i < oValuesTMP.length; ++i) {
				returnValue[i] = parseMarkerValue(marker, oValuesTMP[i]);
			}
			return returnValue;
		} else if (object instanceof List<?>) {
			List<?> listTMP = (List<?>)object;
			String returnValue[] = new String[listTMP.size()];

			for (int i = 0; i < listTMP.size(); ++i) {
				returnValue[i] = parseMarkerValue(marker, listTMP.get(i));
			}
			return returnValue;
		} else {
			log.warn("UWAGA! Nie udalo si\u0119 przetworzyc danych dla parametru: "
					+ value);
			return null;
		}
	}

	
	/**
	 * Parsuje schemat PDF na liste elementow raportu i tytul dokumentu.
	 * 
	 * @param dataSourcesMap zrodla danych
	 * @param sPdfSchema schemat PDF, sekcje rozdzielone znacznikiem &lt;newDocumentSection&gt;
	 * @return sparsowane dane raportu
	 * @throws Exception
	 */
	public ReportParsedData parsePdfSchema( Map<String, Map<String, Object>> dataSourcesMap, String sPdfSchema )
	throws Exception {
		
        // All other sections add elements in schema order, so the element list follows the order
        // of the sections.
        List<ReportElement> alReportElements = new ArrayList<ReportElement>();
        String sDocumentTitle = "";

        // Only line feeds are removed, and tags must sit at the very start and end of a section,
        // so any other character around them, such as a space or carriage return, sends the
        // section to the plain branch.
        sPdfSchema = sPdfSchema.replaceAll("\n", "");
        // A schema that starts with the separator yields an empty first section, which the plain
        // branch turns into a one-column table of two emptyValue cells.
        String[] sections = sPdfSchema.split(DOCUMENT_SECTIONS_SEPARATOR);

        // parsowanie schematu sekcji
        for (int i = 0; i < sections.length; ++i) {
        	log.info("Sekcja " + i + ": " + sections[i]);        				

        	//      tytul
        	if (sections[i].startsWith(TAG_TITLE_BEGIN) && sections[i].endsWith(TAG_TITLE_END)) {
        		// Each title element is appended after a space: a braced group appends the
        		// formatted value of each entry, an element ending in LABEL appends its text
        		// alone, and any other element appends its description followed by its value. The
        		// LABEL test here checks only the suffix, with or without a caret.
        		log.info("GenerateDynamicPDF: poczatek sekcji z tytulem");

        		// wyciecie tagu <title> i </title>
        		sections[i] = sections[i].substring(TAG_TITLE_BEGIN.length(), sections[i].indexOf(TAG_TITLE_END));
        		// zapisanie wyciętej sekcji z tytulem do tablicy
        		String[] titleElements = sections[i].split(TAG_SECTION);
        		// elementy
        		for (int k = 0; k < titleElements.length; ++k) {
        			// grupowanie elementów (tablica)
        			if (titleElements[k].startsWith("{")
        					&& titleElements[k].endsWith("}")) {
        				// wycięcie nawiasów
        				titleElements[k] = titleElements[k].substring(1,
        						titleElements[k].length() - 1);
        				// Group entries contribute values only, no descriptions:
        				// {Nr^LABEL;processContext.no} appends Nr and then the value of no.
        				String[] title = titleElements[k].split(";");

        				// dodawanie elementów z grupy do tytulu
        				for (int z = 0; z < title.length; ++z) {
        					// dopisanie zawartości do stringa
        					sDocumentTitle = sDocumentTitle.concat(" ").concat(
        							convertValue(dataSourcesMap, title[z]));
        				}
        			} else if (titleElements[k].endsWith(MARKER_LABEL)) {
        				sDocumentTitle = sDocumentTitle.concat(" ").concat(
        						convertValue(dataSourcesMap, titleElements[k]));
        			} else {
        				// Example: a reference whose display name is Client and whose value is X
        				// appends Client X.
        				sDocumentTitle = sDocumentTitle.concat(" ").concat(
        						getValueDescription(dataSourcesMap, titleElements[k])).concat(" ").concat(
        						convertValue(dataSourcesMap, titleElements[k]));
        			}
        		}
        		// Trimming removes the space added before the first part; a later title section
        		// appends to this trimmed text.
        		sDocumentTitle = sDocumentTitle.trim();
        		log.info("GenerateDynamicPDF: koniec sekcji tytulu. Tytul: "
        				+ sDocumentTitle);

        	// barcode
        	} else if (sections[i].startsWith(TAG_BARCODE_BEGIN) && sections[i].endsWith(TAG_BARCODE_END)) {
        		// The barcode text is assembled exactly like the title but kept apart from it, and
        		// is stored as the header of a table that has no columns and the subtype barcode.
        		log.info("GenerateDynamicPDF: poczatek sekcji z barcodem");
        		String sBarcode = "";

        		// wyciecie tagu <barcode> i </barcode>
        		sections[i] = sections[i].substring(TAG_BARCODE_BEGIN.length(), sections[i].indexOf(TAG_BARCODE_END));
        		// zapisanie wyciętej sekcji z barcodem do tablicy
        		String[] titleElements = sections[i].split(TAG_SECTION);
        		// elementy
        		for (int k = 0; k < titleElements.length; ++k) {
        			// grupowanie elementów (tablica)
        			if (titleElements[k].startsWith("{") && titleElements[k].endsWith("}")) {
        				// wycięcie nawiasów
        				titleElements[k] = titleElements[k].substring(1,
        						titleElements[k].length() - 1);
        				String[] title = titleElements[k].split(";");

        				// dodawanie elementów z grupy do barcodu
        				for (int z = 0; z < title.length; ++z) {
        					// dopisanie zawartości do stringa
        					sBarcode = sBarcode.concat(" ").concat(
        							convertValue(dataSourcesMap, title[z]));
        				}
        			} else if (titleElements[k].endsWith(MARKER_LABEL)) {
        				sBarcode = sBarcode.concat(" ").concat(
        						convertValue(dataSourcesMap, titleElements[k]));
        			} else {
        				sBarcode = sBarcode.concat(" ").concat(
        						getValueDescription(dataSourcesMap, titleElements[k])
        						).concat(" ").concat(
        								convertValue(dataSourcesMap, titleElements[k]));
        			}
        		}
        		sBarcode = sBarcode.trim();
        		log.info("GenerateDynamicPDF: koniec sekcji barcodu. Barcode: " + sBarcode);

        		// tworzenie tabeli jako kontener na barcode
        		List<List<String>> kolumny = new ArrayList<List<String>>();        		
        		ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
        		reportElementTable.setSubType("barcode");
        		reportElementTable.setHeader( sBarcode );
        		alReportElements.add( reportElementTable );
        		
        	// tabela
        	} else if (sections[i].startsWith(TAG_TABLE_BEGIN) && sections[i].endsWith(TAG_TABLE_END)) {
        		// Each <section> element becomes one column: an optional heading cell followed by
        		// one cell per value of the variable, so columns may differ in length.
        		log.info("GenerateDynamicPDF: poczatek tabeli normalnej");

        		List<List<String>> kolumny = new ArrayList<List<String>>();
        		String[] tableElementIds; // identyfikatory kolejnych elementów
        									// tabeli

        		// wyciecie tagu <table> i </table>
        		sections[i] = sections[i].substring(TAG_TABLE_BEGIN.length(), sections[i].indexOf(TAG_TABLE_END));
        		// szerokości kolumn przekazywane do tabeli
        		float[] fColumnWidthsTab = null; 

        		// najpierw wyciecie ewentualnej informacji o szerokosci kolumn postaci: 
        		// <columnWidths>tekst1;tekst2;tekstn</columnWidths>
        		if ( sections[i].startsWith(TAG_COLUMN_WIDTHS_BEGIN) && sections[i].contains(TAG_COLUMN_WIDTHS_END) ) {     		
        			// Splitting on the closing tag leaves the widths text in the first part and
        			// the table body in the second.
        			String[] sTempTable = sections[i].split(TAG_COLUMN_WIDTHS_END);
        			sections[i] = sTempTable[1];
        			String sColumnWidths = sTempTable[0].substring(TAG_COLUMN_WIDTHS_BEGIN.length());
        			
        			String[] sColumnWidthsTable = sColumnWidths.split(";");
        			fColumnWidthsTab = new float[sColumnWidthsTable.length];
        			for ( int j = 0; j < fColumnWidthsTab.length; ++j ) {
        				// Widths are all-or-nothing: a single unparsable entry, as in 2;x;1,
        				// discards the whole array, and null is passed to the table.
        				if ( CastUtils.isParseableToType(sColumnWidthsTable[j], float.class) ) {
        					fColumnWidthsTab[j] = Float.parseFloat(sColumnWidthsTable[j]);
        				} else {
        					fColumnWidthsTab = null;
        					break;
        				}
        			}
        		}

        		// tworzenie tabeli z podzielonej czesci
        		tableElementIds = sections[i].split(TAG_SECTION);
        		
        		// elementy
        		for (int k = 0; k < tableElementIds.length; ++k) {
        			// trzeba utworzyc nowa kolumne w tabeli i dodac do niej
        			// kolejne pozycje tej kolumny
        			ArrayList<String> kolumna = new ArrayList<String>();

        			// grupowanie elementów (w tym przypadku powinny zostac 
        			// wyciete nawiasy i nazwa kolumny bedzie osobno, a wartosci bezposrednio)
        			if (tableElementIds[k].startsWith("{")
        					&& tableElementIds[k].endsWith("}")) {
        				// wycięcie nawiasów
        				tableElementIds[k] = tableElementIds[k].substring(1,
        						tableElementIds[k].length() - 1);
        				// Two entries mean heading then values source, as in
        				// {Qty^LABEL;processContext.qty}; a single entry gives values with no
        				// heading; with three or more, no heading is added and the second entry
        				// supplies the values.
        				String[] innerTableElements = tableElementIds[k].split(";");

        				// przy dwoch elementach pierwszy jest nazwa kolumny,
        				// a drugi zrodlem jej wartosci
        				if (innerTableElements.length == 2) {
        					String tmpVal = fillEmptyString(convertValue(dataSourcesMap,
        							innerTableElements[0]));
        					kolumna.add(tmpVal);
        					log.info("Tabela, nazwa kolumny " + k + ": " + tmpVal);
        				}

        				String[] values = convertTableValue(dataSourcesMap,
        						innerTableElements.length == 1 ? innerTableElements[0] : innerTableElements[1]);

        				// A null result, from a missing or unsupported value, leaves the column
        				// with its heading only, or empty when there is no heading.
        				if (values != null) {
        					for (String string : values) {
	        					String tmpVal = fillEmptyString(string);
	        					kolumna.add(tmpVal);
        						log.info("Tabela, wartosc kolumny " + k + ": "
        								+ tmpVal);
        					}
        				}
        			} else {
        				// An unbraced element takes its heading from the variable's display name
        				// and its cells from the variable's values.
        				String tmpVal = fillEmptyString(getValueDescription(
        						dataSourcesMap, tableElementIds[k]));
        				kolumna.add(tmpVal);
        				log.info("Tabela, nazwa kolumny " + k + ": "
        						+ tmpVal);

        				String[] values = convertTableValue(
        						dataSourcesMap, tableElementIds[k]);

        				if (values != null) {
        					for (String string : values) {
	        					tmpVal = fillEmptyString(string);
	        					kolumna.add(tmpVal);
        						log.info("Tabela, wartosc kolumny " + k + ": "
        								+ tmpVal);
        					}
        				}		
        			}
        			kolumny.add(kolumna);
        		}
        		// dodawanie tabeli
        		ReportElementTable reportElementTable = new ReportElementTable(kolumny, true,
        				new Color(255, 255, 255), fColumnWidthsTab);
        		alReportElements.add(reportElementTable);

        		log.info("GenerateDynamicPDF: koniec tabeli normalnej");
        		
        	} else {
        		// Plain sections take one of three shapes, chosen by element count and the LABEL
        		// suffix of the first element; a section that matches none, such as two elements
        		// without a leading label, adds nothing.
        		log.info("GenerateDynamicPDF: poczatek tabeli bez ramek itp");
        		
        		// Stays 1 unless a <columnAmount> prefix on the first element supplies another
        		// integer.
        		int iColumnAmount = 1; 
        				
        		// zapisanie wyciętej sekcji z petla do tablicy
        		String[] bodyElements = sections[i].split(TAG_SECTION);

        		// pole nazwa + wartosc zmiennej procesowej z zadania
        		if (bodyElements.length == 1 
        				&& !bodyElements[0].contains(MARKER_LABEL)) {
        			// A single reference gives one column of two cells, the display name and then
        			// the formatted value; the check rejects LABEL anywhere in the text, not only
        			// as a suffix.
        			log.info("GenerateDynamicPDF: pole nazwa i wartosc zmiennej z zadania");
        			
        			String tmpVal;
        			List<List<String>> kolumny = new ArrayList<List<String>>();
        			List<String> kolumna = new ArrayList<String>();

        			tmpVal = fillEmptyString(getValueDescription(
        					dataSourcesMap, bodyElements[0]));
        			kolumna.add(tmpVal);
        			tmpVal = fillEmptyString(convertValue(dataSourcesMap,
        					bodyElements[0]));
        			kolumna.add(tmpVal);
        			kolumny.add(kolumna);

        			ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
        			alReportElements.add(reportElementTable);
        			
        		// pole z tytulem wlasnym oraz wartoscia zmiennej
        		} else if (bodyElements.length == 2
        				&& bodyElements[0].endsWith(MARKER_LABEL)) {
        			// Example: Total^LABEL followed by processContext.sum^CURR gives the cells
        			// Total and the formatted sum.
        			log.info("GenerateDynamicPDF: pole tytul wlasny + wartosc zmiennej");
        			
        			String tmpVal;
        			List<List<String>> kolumny = new ArrayList<List<String>>();
        			List<String> kolumna = new ArrayList<String>();

        			tmpVal = fillEmptyString(convertValue(dataSourcesMap,
        					bodyElements[0]));
        			kolumna.add(tmpVal);
        			tmpVal = fillEmptyString(convertValue(dataSourcesMap,
        					bodyElements[1]));
        			kolumna.add(tmpVal);
        			kolumny.add(kolumna);

        			ReportElementTable reportElementTable = new ReportElementTable(kolumny,
        					false);
        			alReportElements.add(reportElementTable);
        			
        		// tabela
        		} else if (bodyElements.length > 2
        				&& bodyElements[0].endsWith(MARKER_LABEL)) {
        			// The first element is a heading repeated at the top of every column pair;
        			// each element after it adds a description to the name column and a value to
        			// the value column of its pair.
        			log.info("GenerateDynamicPDF: pola nazwa/wartosc");
        			
        			// nazwy zmiennych sekcji
        			List<List<String>> kolumny = new ArrayList<List<String>>();

        			// sprawdzenie, czy dane zostaly uporzadkowane do kilku kolumn
	        		if ( bodyElements[0].startsWith(TAG_COLUMN_AMOUNT_BEGIN) && bodyElements[0].contains(TAG_COLUMN_AMOUNT_END) ) {     		
	        			// A count that is not an integer falls back to 1; the tag and its content
	        			// are then cut from the first element, which must still end in LABEL.
	        			String sColumnAmount = bodyElements[0]
	        			    .substring( TAG_COLUMN_AMOUNT_BEGIN.length(), bodyElements[0].indexOf(TAG_COLUMN_AMOUNT_END) );
	        			if ( CastUtils.isParseableToType(sColumnAmount, int.class) ) {
	        				iColumnAmount = Integer.parseInt(sColumnAmount);
	        			} else {
	        				iColumnAmount = 1;
	        			}
	        			bodyElements[0] = bodyElements[0]
	        			    .substring(bodyElements[0].indexOf("</columnAmount>") + TAG_COLUMN_AMOUNT_END.length());
	        		}        			
        			
        			// po wycieciu tagu z iloscia kolumn element nadal musi konczyc sie markerem LABEL
        			if ( bodyElements[0].endsWith(MARKER_LABEL) ) {
	        			log.info("GenerateDynamicPDF: ilosc kolumn: " + String.valueOf(iColumnAmount) );
	        			// With a single column, every element after the heading goes into it and
	        			// the remainder count stays 0.
	        			int iLastColumnElementsCount = 0, iOtherColumnElementsCount;
	        			// jesli kolumn jest wiecej niz jedna, trzeba rozdzielic elementy na kolumny
	        			if ( iColumnAmount > 1 ) {
	        				
	        				// Splits the elements after the leading LABEL element across
	        				// iColumnAmount columns; when they don't divide evenly the remainder
	        				// goes to the last column and the rest are shared by the others, e.g.
	        				// 10 elements in 3 columns gives 9/2 = 4 per other column and the
	        				// remaining 2 in the last column.
	        				iLastColumnElementsCount = (bodyElements.length - 1) % iColumnAmount;
	        				if ( iLastColumnElementsCount > 0 ) {		        					
		        				// When there are fewer elements than columns the shared count is
		        				// 0, so every column but the last holds only the heading: 3
		        				// elements in 5 columns put all 3 in the last.
		        				iOtherColumnElementsCount = Math.round( (bodyElements.length - 1 - iLastColumnElementsCount) / (iColumnAmount - 1) );
		        				iLastColumnElementsCount = (bodyElements.length - 1) - (iColumnAmount - 1) * iOtherColumnElementsCount;
	        				} else {
		        				// An even split, such as 9 elements in 3 columns, gives 3 each and
		        				// a remainder of 0.
		        				iOtherColumnElementsCount = Math.round( (bodyElements.length - 1 - iLastColumnElementsCount) / iColumnAmount );
	        				}
	        						        				
	        			} else {
	        				iOtherColumnElementsCount = (bodyElements.length - 1);
	        			}
	        			
	        			// A count of 0 or below skips this loop and adds a table with no columns.
	        			for ( int colNum = 0; colNum < iColumnAmount; ++colNum ) {
	        				List<String> columnName = new ArrayList<String>();
	        				List<String> columnValue = new ArrayList<String>();
	        				
	        				//text ze sekcji ktora jest w tytule (zawiera marker LABEL)
	        				String tmpVal = fillEmptyString(convertValue(dataSourcesMap, bodyElements[0]));
	        				columnName.add(tmpVal);
	        				columnValue.add(tmpVal);
	        				
	        				// wyznaczenie zakresu elementow dla biezacej kolumny
	        				int iStartValue, iEndValue;
	        				// Ranges start after the heading at index 1 and are end-exclusive; 10
	        				// elements in 3 columns give rows 1 to 4, 5 to 8 and 9 to 10.
	        				if ( colNum == 0 ) {
	        					iStartValue = 1;
	        					iEndValue = iStartValue + iOtherColumnElementsCount;
	        				} else {
	        					iStartValue = 1 + colNum * iOtherColumnElementsCount;
	        					if ( colNum == (iColumnAmount-1) && iLastColumnElementsCount > 0 ) {
	        						iEndValue = iStartValue + iLastColumnElementsCount; 
	        					} else {
	        						iEndValue = iStartValue + iOtherColumnElementsCount;
	        					}
	        				}
	        				for (int k = iStartValue; k < iEndValue; ++k) {
	        					String bodyElementTmp = bodyElements[k];
	        					String sDescriptionTmp = "";
	        					String sValuesTmp = "";

	        					// A braced group fills one row. If its first entry ends in LABEL,
	        					// that text is the description and the other entries are the
	        					// values; otherwise the first entry's display name is the
	        					// description and every entry, the first included, adds a value.
	        					// Each value is prefixed with <element>, so
	        					// {Phone^LABEL;a.home;a.work} yields Phone and
	        					// <element>H<element>W.
	        					if (bodyElementTmp.startsWith("{")
	        							&& bodyElementTmp.endsWith("}")) {
	        						// wycięcie nawiasów
	        						bodyElementTmp = bodyElementTmp.substring(1,
	        								bodyElementTmp.length() - 1);
	        						String[] innerBodyElements = bodyElementTmp.split(";");

	        						// sa opisy wartosci to nie pobieramy opisow
	        						if (innerBodyElements[0].endsWith(MARKER_LABEL)) {
	        							sDescriptionTmp = fillEmptyString(convertValue(
	        									dataSourcesMap,
	        									innerBodyElements[0]));
	        							for (int z = 1; z < innerBodyElements.length; ++z) {
	        								// dodawanie elementow oddzielonych znakiem:
	        								// TAG_ELEMENT = <element>
	        								sValuesTmp = sValuesTmp.concat(TAG_ELEMENT).concat(
	        										fillEmptyString(convertValue(dataSourcesMap,
	        												innerBodyElements[z])));
	        							}

	        							// nie ma opisow w zmiennych zapisanych w
	        							// sekcji
	        						} else {
	        							sDescriptionTmp = fillEmptyString(getValueDescription(
	        									dataSourcesMap, innerBodyElements[0]));
	        							for (int z = 0; z < innerBodyElements.length; ++z) {
	        								// dodawanie elementow oddzielonych znakiem TAG_ELEMENT = <element>
	        								sValuesTmp = sValuesTmp.concat(TAG_ELEMENT).concat(
	        										fillEmptyString(convertValue(dataSourcesMap,
	        												innerBodyElements[z])));
	        							}
	        						}
        							// Trimming strips only surrounding whitespace, so the
        							// <element> prefixes stay; a labelled group with no further
        							// entries stores an empty value.
        							columnName.add(sDescriptionTmp);
        							columnValue.add(sValuesTmp.trim());
	        						
	        					} else {
		    						// An unbraced element adds its display name and formatted
		    						// value as one row of its pair.
		    						sDescriptionTmp = fillEmptyString(getValueDescription(dataSourcesMap,
		    								bodyElements[k]));
		    						
		    						columnName.add(sDescriptionTmp);
		    						
		    						sValuesTmp = fillEmptyString(convertValue(dataSourcesMap,
		    								bodyElements[k]));
		    						
		    						columnValue.add(sValuesTmp);
	        					}
	        				}

	        				// Each pair adds two lists, names then values, so n columns produce 2n
	        				// lists.
	        				kolumny.add(columnName);
	        				kolumny.add(columnValue);
	        			}
	        			
	        			ReportElementTable reportElementTable = new ReportElementTable(kolumny, false);
	        			alReportElements.add(reportElementTable);
        			}

        			log.info("GenerateDynamicPDF: koniec tabeli bez ramek itp");
        		}				
        	}
        }

        // The title stays empty when the schema has no title section.
        ReportParsedData reportParsedData = new ReportParsedData();
        reportParsedData.setElementList(alReportElements);
        reportParsedData.setSTitle(sDocumentTitle);
		
		return reportParsedData;
	}
	
}
