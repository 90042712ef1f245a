/*
 * Maps ISO 639-2 bibliographic language codes to their terminology forms, and turns a code into a
 * capitalized language name shown in that same language. A static table, filled once when the
 * class loads, holds twenty mapped pairs; codes not in it pass through unchanged. formatLanguage
 * runs its input through this mapping before building a Locale.
 */
package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

public class LanguageFormatterUtil {
	
	/**
	 * Raw map with lowercase keys, read only by toIso639Part2T, which casts its values back to
	 * String.
	 */
	private static HashMap ISO639_2B_TO_ISO639_2T = new HashMap();
	
	public static String toIso639Part2T(String language) {
	  // language must be non-null. Only the lookup key is lowercased, so "GER" gives "deu" while
	  // an unmapped "ENG" comes back as "ENG".
	  String languageLookUp = (String) ISO639_2B_TO_ISO639_2T.get(language.toLowerCase());
	  return languageLookUp != null ? languageLookUp : language;
	}
	
	public static String formatLanguage(String language) {
	   // Passing the same locale to getDisplayLanguage gives the name in that language. An empty
	   // result returns null; otherwise only the first char is uppercased and the rest is kept as
	   // is.
	   Locale locale = new Locale(toIso639Part2T(language));
	   String displayLanguage = locale.getDisplayLanguage(locale);
	   return TextUtils.isEmpty(displayLanguage) ? null : Character.toUpperCase(displayLanguage.charAt(0)) + displayLanguage.substring(1);
	}
	
	static {
    ISO639_2B_TO_ISO639_2T.put(new String("alb"), new String("sqi"));
    ISO639_2B_TO_ISO639_2T.put(new String("arm"), new String("hye"));
    ISO639_2B_TO_ISO639_2T.put(new String("baq"), new String("eus"));
    ISO639_2B_TO_ISO639_2T.put(new String("tib"), new String("bod"));
    ISO639_2B_TO_ISO639_2T.put(new String("bur"), new String("mya"));
    ISO639_2B_TO_ISO639_2T.put(new String("cze"), new String("ces"));
    ISO639_2B_TO_ISO639_2T.put(new String("chi"), new String("zho"));
    ISO639_2B_TO_ISO639_2T.put(new String("wel"), new String("cym"));
    ISO639_2B_TO_ISO639_2T.put(new String("ger"), new String("deu"));
    ISO639_2B_TO_ISO639_2T.put(new String("dut"), new String("nld"));
    ISO639_2B_TO_ISO639_2T.put(new String("gre"), new String("ell"));
    ISO639_2B_TO_ISO639_2T.put(new String("per"), new String("fas"));
    ISO639_2B_TO_ISO639_2T.put(new String("fre"), new String("fra"));
    ISO639_2B_TO_ISO639_2T.put(new String("geo"), new String("kat"));
    ISO639_2B_TO_ISO639_2T.put(new String("ice"), new String("isl"));
    ISO639_2B_TO_ISO639_2T.put(new String("mac"), new String("mkd"));
    ISO639_2B_TO_ISO639_2T.put(new String("mao"), new String("mri"));
    ISO639_2B_TO_ISO639_2T.put(new String("may"), new String("msa"));
    ISO639_2B_TO_ISO639_2T.put(new String("rum"), new String("ron"));
    ISO639_2B_TO_ISO639_2T.put(new String("slo"), new String("slk"));
	}
}
