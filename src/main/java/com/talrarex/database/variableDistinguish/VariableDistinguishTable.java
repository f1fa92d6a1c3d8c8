/*
 * Holds one variable distinction row (image path, colour, variable id and name, view type, format,
 * two values) and renders parts of it as HTML fragments for a table view. The derived getters
 * build an image tag, a colour swatch, localized labels through MessageHelper,
 * angle-bracket-escaped values, and links whose onclick calls the page scripts editDistinction,
 * deleteDistinction or SetVariableIdName. Values placed into markup pass through htmlText, and
 * values placed into a script argument pass through jsArgument. The id, backgroundColor and
 * conditionDtoList fields are set only through their setters; neither the constructor nor
 * SetVariableDistinguishTable touches them.
 */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;

import java.util.List;

import org.springframework.util.StringUtils;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

public class VariableDistinguishTable
{
	private Long id;
    private String imagePath;
    private String color;
    private String variableId;
    private String variableName;
    private String variableViewType;
    private String variableFormat;
    private String variableValue2;
    private String variableValue;
	private String viewId;
	private String backgroundColor;
	private List<ConditionDto> conditionDtoList;

    public VariableDistinguishTable(){}
    
    /**
     * The escaped path is used three times: as the image source, as the alt text, and as visible
     * text after a line break.
     */
    public String getImagePathIcon()
    {
        String sRet = "";
    	String path = htmlText(imagePath);
    	sRet = "<IMG SRC=\""+path+"\" align=\"top\" ALT=\""+path+"\">" +
    			"<BR>" + path;
	    	
        return sRet;
    }
    /**
     * The escaped colour serves both as the CSS background-color of a single-cell table and as the
     * label printed inside that cell.
     */
    public String getViewColor()
    {
        String sRet = "";
    	
    	String viewColor = htmlText(this.color);
    	sRet = "<table class=\"color-view\"><tr><td style=\"background-color: " + viewColor + "\">" + "&nbsp;" + viewColor+ "</td></tr></table>";
    	
        return sRet;
    }
    /**
     * The stored view type is used as a message key, so the result is the localized label; a null
     * or blank value returns an empty string without any lookup.
     */
    public String getViewVariableViewType()
    {
    	if(StringUtils.hasText(this.variableViewType))
    		return MessageHelper.getMessage(this.variableViewType);
    	else
    		return "";
    }
    /**
     * The stored format is used as a message key in the same way, with an empty string for a null
     * or blank value.
     */
    public String getViewVariableFormat()
    {
    	if(StringUtils.hasText(this.variableFormat))
    		return MessageHelper.getMessage(this.variableFormat);
    	else
    		return "";
    }
    /**
     * The parameter order differs from the field order: variableValue comes before variableValue2,
     * so callers must pass them in that order; id, backgroundColor and conditionDtoList stay null.
     */
    public VariableDistinguishTable(String viewId,String imagePath,String variableId,String variableName, String color,String variableViewType,String variableFormat,String variableValue,String variableValue2)
    {
    	this.viewId = viewId;
    	this.variableName = variableName;
    	this.imagePath = imagePath;
        this.variableId = variableId;
        this.color = color;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
    }
    /**
     * Makes the same assignments as the full constructor, so an existing instance can be refilled;
     * id, backgroundColor and conditionDtoList keep their current values.
     */
    public void SetVariableDistinguishTable(String viewId,String imagePath,String variableId,String variableName, String color,String variableViewType,String variableFormat,String variableValue,String variableValue2)
    {
    	this.viewId = viewId;
    	this.variableName = variableName;
    	this.imagePath = imagePath;
        this.variableId = variableId;
        this.color = color;
        this.variableViewType = variableViewType;
        this.variableFormat = variableFormat;
        this.variableValue2 = variableValue2;
        this.variableValue = variableValue;
    }
    
    public String getVariableValue2EscapeXml()
    {
    	// Only angle brackets are escaped, not ampersands or quotes. So "a<b" becomes "a&lt;b",
    	// but "&" passes through unchanged. Null is returned as null.
    	if(variableValue2 != null)
    	{
	    	String sRet = variableValue2;
	    	sRet = sRet.replace("<", "&lt;");
	    	sRet = sRet.replace(">", "&gt;");
	    	return sRet;
    	}
    	else
    		return variableValue2;
    }
    /**
     * Escapes like getVariableValue2EscapeXml and then turns the "[/br]" marker into a real
     * "</br>" tag; the marker replacement must come last, or the new tag's brackets would be
     * escaped too, e.g. "a<b[/br]c" becomes "a&lt;b</br>c".
     */
    public String getVariableValueEscapeXml()
    {
    	if(variableValue != null)
    	{
	        String sRet = variableValue;
	        sRet = sRet.replace("<", "&lt;");
	    	sRet = sRet.replace(">", "&gt;");
	    	sRet = sRet.replace("[/br]", "</br>");
	    	return sRet;
    	}
    	else
    		return variableValue;
    }
    public String getVariableDistinguishLink()
    {
    	// The numeric id is written straight into the script call, and "return false" keeps the
    	// inert javascript: href from navigating; both link texts are message keys.
    	return "<a href=\"javascript://nop/\" onclick='editDistinction("+ this.id +"); return false;'>"+MessageHelper.getMessage("Zmien")+"</a> | " +
    	        "<a href=\"javascript://nop/\" onclick='deleteDistinction("+ this.id +"); return false;'>"+MessageHelper.getMessage("Usun")+"</a>";
    }
    public String getVariableLink()
    {
    	// Both arguments go through jsArgument because they sit inside a double-quoted JS string
    	// within a single-quoted HTML attribute, e.g. O'Neil becomes O\'Neil and then O\&#39;Neil,
    	// which the browser decodes back to O\'Neil before running the script.
    	return "<a href=\"javascript://nop/\" onclick='SetVariableIdName(\""+ jsArgument(this.variableId) +"\", \""+ jsArgument(this.variableName) +"\"); return false;'>"+MessageHelper.getMessage("Wybierz")+"</a>";
    }

    /**
     * Returns null unchanged, so callers concatenating the result get the HTML-escaped text for
     * any non-null value.
     */
    private static String htmlText(String value)
    {
    	return value == null ? null : HtmlUtils.htmlEscape(value);
    }

    /**
     * The order matters: the browser HTML-decodes the attribute first and the script parser then
     * reads the JS escapes, so JavaScript escaping must be applied before HTML escaping.
     */
    private static String jsArgument(String value)
    {
    	return value == null ? null : HtmlUtils.htmlEscape(JavaScriptUtils.javaScriptEscape(value));
    }
    
    public Long getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getColor() {
        return color;
    }

    public String getVariableId() {
        return variableId;
    }

    public String getVariableName() {
        return variableName;
    }

    public String getVariableViewType() {
        return variableViewType;
    }

    public String getVariableFormat() {
        return variableFormat;
    }

    public String getVariableValue2() {
        return variableValue2;
    }

    public String getVariableValue() {
        return variableValue;
    }

	public String getViewId() {
		return viewId;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public List<ConditionDto> getConditionDtoList() {
		return conditionDtoList;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setVariableId(String variableId) {
		this.variableId = variableId;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setVariableViewType(String variableViewType) {
		this.variableViewType = variableViewType;
	}

	public void setVariableFormat(String variableFormat) {
		this.variableFormat = variableFormat;
	}

	public void setVariableValue2(String variableValue2) {
		this.variableValue2 = variableValue2;
	}

	public void setVariableValue(String variableValue) {
		this.variableValue = variableValue;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setConditionDtoList(List<ConditionDto> conditionDtoList) {
		this.conditionDtoList = conditionDtoList;
	}
}
