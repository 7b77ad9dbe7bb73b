/*
 * Null-and-emptiness checks plus small parsing helpers. The overload is chosen by static type, so
 * a String[] argument reaches the length-only check and a Map reaches the Object check, which only
 * tests for null.
 */
package com.bradevan.safe.utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PropertyValidator {

	/**
	 * Strings are valid unless they are blank or the text null after trimming, so " null " is
	 * invalid; any other non-null object is valid.
	 */
	public static boolean isValid(Object property) {
		if (property instanceof String) {
			if (property == null || ((String) property).trim().equals("") || ((String) property).trim().equals("null")) {
				return false;
			}
			return true;
		}
		else if (property != null) {
			return true;
		}
		return false;
	}
	
	
	public static boolean isValid(String[] property) {
		if (property == null || property.length <= 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isValid(Collection list) {
		if (list == null || list.size() <= 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Every element must pass isValid(Object); isAnyValid below needs only one.
	 */
	public static boolean isValid(Object arr[]) {
		if (arr == null || arr.length <= 0) {
			return false;
		}
		for(Object object: arr) {
			if(!isValid(object))
				return false;
		}
		return true;
	}
	
	public static boolean isAnyValid(Object arr[]) {
		if (arr == null || arr.length <= 0) {
			return false;
		}
		for(Object object: arr) {
			if(isValid(object))
				return true;
		}
		return false;
	}
	
	public static boolean isValid(String value, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		if (matcher.matches()){
          return true;  
    }  
		return false;
	}
	
    /**
     * Accepts whatever Double.parseDouble accepts, such as 1e3 or NaN.
     */
    public static boolean isValidNumber(String numStr){
        try{
            Double.parseDouble(numStr);
        }catch(NumberFormatException nfe){
            return false;
        }
        return true;
    }
    
    /**
     * Example input for this pattern in an English locale: 05/Mar/21 03:15 PM. Any parse failure
     * yields null.
     */
    public static Date parseDate(String dateString) {
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy hh:mm aa");  
    		return sdf.parse(dateString);
    	}catch(Exception e){
    		
    	}
    	return null;
    }
    
    public static Date parseDate(String dateString, String format) {
    	try {
    		SimpleDateFormat sdf = new SimpleDateFormat(format);  
    		return sdf.parse(dateString);
    	}catch(Exception e){
    		
    	}
    	return null;
    }
     
}
