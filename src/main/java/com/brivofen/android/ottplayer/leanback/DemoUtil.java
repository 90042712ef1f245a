/*
 * Turns ExoPlayer Format fields and channel settings into display strings and yes/no checks.
 * buildTrackName picks a field list by sample MIME type, renders each field as text or as an empty
 * string when unset, and joins the non-empty parts with ", ". The channel checks treat "und" and
 * missing values as undetermined. They accept values that form a well-formed locale language,
 * after bibliographic codes are mapped through LanguageFormatterUtil, or that match a
 * digits-slash-digits pattern. The resolution parsers split strings such as "1920x1080" into their
 * leading and trailing numbers. Every method is static and keeps no state.
 */
package com.brivofen.android.ottplayer.leanback;

import android.text.TextUtils;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;
import com.brivofen.android.ottplayer.model.ChannelItem;

import java.util.Locale;

/** Utility methods for the demo app. */
public final class DemoUtil {
  /** Builds a human-readable name for a track. */
  public static String buildTrackName(Format format) {
    // Parts are joined innermost first, so they appear in the order listed. A video Format with
    // height 720, bitrate 2500000, id "1" and type video/avc gives "720p, 2.50Mbit, id:1,
    // video/avc".
    String trackName;
    if (MimeTypes.isVideo(format.sampleMimeType)) {
      trackName =
          joinWithSeparator(
              joinWithSeparator(
                  joinWithSeparator(
                      buildResolutionString(format),
                  buildBitrateString(format)),
                  buildTrackIdString(format)),
                  buildSampleMimeTypeString(format));
	} else if (MimeTypes.isAudio(format.sampleMimeType)) {
        // Audio adds channel count and sample rate after the language. For example, "eng" with 2
        // channels at 48000 Hz and bitrate 128000 starts "eng, 2ch, 48000Hz, 0.13Mbit".
        trackName =
            joinWithSeparator(
                joinWithSeparator(
                    joinWithSeparator(
                        joinWithSeparator(
                            buildLanguageString(format),
                            buildAudioPropertyString(format)),
                        buildBitrateString(format)),
						buildTrackIdString(format)),
                        buildSampleMimeTypeString(format));
	} else {
      // Any other type, such as text, uses only language, bitrate, id and MIME type.
      trackName =
          joinWithSeparator(
              joinWithSeparator(
                  joinWithSeparator(buildLanguageString(format),
                      buildBitrateString(format)),
						buildTrackIdString(format)),
                        buildSampleMimeTypeString(format));
    }
    // If every part was unset, the join leaves nothing, so "unknown" is returned instead.
    return trackName.length() == 0 ? "unknown" : trackName;
	}
	
	public static String buildResolutionString(Format format) {
		// Format.NO_VALUE marks an unset field; a height of 1080 becomes "1080p".
		return format.height == Format.NO_VALUE ? "" : format.height + "p";
  }
  
  public static String buildResolutionStringWithWidth(Format format) {
	  // Applies the same "p" suffix to the width, so a width of 1920 gives "1920p".
	  return format.width == Format.NO_VALUE ? "" : format.width + "p";
	}
	
  public static String buildResolutionStringWithHeight(Format format) {
	  return format.height == Format.NO_VALUE ? "" : format.height + "p";
  }
	

	 private static String buildAudioPropertyString(Format format) {
		    // Both values must be set or nothing is shown; 2 channels at 48000 give "2ch,
		    // 48000Hz".
		    return format.channelCount == Format.NO_VALUE || format.sampleRate == Format.NO_VALUE
		        ? ""
		        : format.channelCount + "ch, " + format.sampleRate + "Hz";
	 }
	
	 public static String buildLanguageString(Format format) {
		  // "und" is the ISO 639 code for an undetermined language and is hidden like a missing
		  // one.
		  return (TextUtils.isEmpty(format.language) || "und".equals(format.language)) ? ""
		        : format.language;
	 }
	
	 /**
	  * Returns true for null, empty or "und" subtitles, and for values that are neither a
	  * well-formed language subtag nor of the form digits/digits.
	  */
	 public static boolean checkIfSubtitlesAreUndetermined(ChannelItem channel) {
		 
		String subTitle = channel.getSubtitles();
	  	if (TextUtils.isEmpty(subTitle) || subTitle.equals("und")){
	    	return true;
		 }
		 
		// Bibliographic codes are mapped first, so "ger" becomes "deu". Locale.Builder.setLanguage
		// throws for anything that is not 2 to 8 letters, and a failed build leaves gotLocale
		// false.
		String subTitleLookUp = LanguageFormatterUtil.toIso639Part2T(subTitle);
		boolean gotLocale = false;
		try {
			new Locale.Builder().setLanguage(subTitleLookUp).build();
			gotLocale = true;
		} catch (Exception e) {
			   
		}
			
		// The numeric form accepts values like "12/3", which the locale check rejects; "en-US"
		// fails both tests and counts as undetermined.
		if (gotLocale || subTitle.matches("\\d+/\\d{1,4}")) {
			return false;
		}
		 
		return true;
	 }
	 
	 /**
	  * Only the exact value "zxx", the ISO 639-2 code for no linguistic content, counts as turned
	  * off; null and empty give false.
	  */
	 public static boolean checkIfSubtitlesAreTurnedOff(ChannelItem channel) {
		 
		 String subTitle = channel.getSubtitles();
		 if (!TextUtils.isEmpty(subTitle) && subTitle.equals("zxx")) {
			 return true;
		 }
		 
		 return false;
	}
	
   /**
    * Applies the subtitle check's rules to the channel's audio value.
    */
   public static boolean checkIfAudioIsUndetermined(ChannelItem channel) {
	   String audio = channel.getAudio();
	   if (TextUtils.isEmpty(audio) || audio.equals("und")){
	      return true;
		}
		
		String audioLookUp = LanguageFormatterUtil.toIso639Part2T(audio);
		boolean gotLocale = false;
		try {
			new Locale.Builder().setLanguage(audioLookUp).build();
			gotLocale = true;
		} catch (Exception e) {
			   
		}
		   
		if (gotLocale || audio.matches("\\d+/\\d{1,4}")) {
		   return false;
		}
		
		return true;
  	}
  
  /**
   * video must be non-null; values starting with "auto" or equal to "zxx" count as undetermined.
   */
  public static boolean checkIfVideoIsUndetermined(String video) {
	  if (video.startsWith("auto") || video.equals("zxx")) {
		  return true;
		}
		
		return false;
	}
	
	/**
	 * Keeps the run of digits at the start of resolution, and replaces videoWidthHeight only when
	 * that run is non-empty and shorter than the whole string. "1920x1080" gives "1920", or
	 * "1920p" when appendPError is set, while "1080" or "x1080" return videoWidthHeight unchanged;
	 * a null resolution returns null.
	 */
	public static String getWidthStringFromResolution( String resolution ,String videoWidthHeight, boolean appendPError ) {
		
		StringBuilder output = new StringBuilder();
		
		if (resolution == null) {
            return null;
        }

		int currentChar;
		for (char c : resolution.toCharArray()) {
            currentChar = c;
			if (!Character.isDigit(currentChar)) break;
			output.append(c);
		}

        if (output.length() > 0 && output.length() < resolution.length()) {
            if (appendPError) {
                output.append("p");
			}
            videoWidthHeight = output.toString();
		}
		return videoWidthHeight;
	}
	
	public static String getHeightStringFromResolution(String resolution, String videoWidthHeight, boolean appendPError) {
		
		StringBuilder output = new StringBuilder();
		boolean hasLeadingDigit = false;
		
		if (resolution == null) {
			return null;
		}
		
		// take everything after the first non-digit separator
		for(char c : resolution.toCharArray()) {
			if (!Character.isDigit(c)) {
				// Every earlier char is a digit, so indexOf finds this same position and the rest
				// of the string is taken; "1920x1080" gives "1080".
				output.append(resolution.substring(resolution.indexOf(c) + 1, resolution.length()));
				break;
			}
			hasLeadingDigit = true;
		}
		
        // hasLeadingDigit rejects strings that start with a non-digit, and the length check
        // rejects a trailing separator, so "x1080" and "1080p" leave videoWidthHeight unchanged.
        if (output.length() > 0 && output.length() < resolution.length() && hasLeadingDigit) {
            if (appendPError) {
                output.append("p");
			}
            videoWidthHeight = output.toString();
		}
		
		return videoWidthHeight;
	}
	
	private static String buildBitrateString(Format format) {
		// Locale.US keeps the decimal point fixed; 2500000 gives "2.50Mbit".
		return format.bitrate == Format.NO_VALUE
					? ""
					: String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
	}
	
	private static String joinWithSeparator(String first, String second) {
		// Empty parts are skipped so no stray separators appear; ("", "720p") gives "720p".
		return first.length() == 0
					? second
					:  (second.length() == 0 ? first : (first + ", " + second));
	}

	public static String buildTrackIdString(Format format) {
		// A null id adds nothing to the name.
		return format.id == null ? "" : ("id:" + format.id);
	}
	
	public static String buildSampleMimeTypeString(Format format) {
	    return format.sampleMimeType == null ? "" : format.sampleMimeType;
	}

  private DemoUtil() {}
}
