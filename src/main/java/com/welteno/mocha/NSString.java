/*
 * Wraps a Java String in the public contents field and offers static helpers that mostly take and
 * return plain Strings: MD5 hashing, %@ formatting, lenient int and boolean parsing, URL encoding,
 * splitting, JSON parsing into NSDictionary, and reading text from files, assets or streams. Most
 * helpers report failure by returning a default such as 0, false, null or an empty dictionary.
 * dataUsingEncoding is the exception and throws IllegalStateException instead.
 */
package com.welteno.mocha;

import android.content.res.AssetManager;
import android.util.Log;

import com.welteno.mocha.support.HexUtility;
import com.welteno.mocha.support.Out;
import com.welteno.mocha.support.StringUtil;
import com.welteno.mocha.support.Support;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NSString extends NSObject {
	private static final String TAG = "NSString";

	public String contents;
	
	
	public NSString(String value) {
		this.contents = value;
	}
	
	
	/**
	 * These overloads do not override Object.equals; both call equals on contents, so a null
	 * contents throws NullPointerException.
	 */
	public boolean equals(String value) {
		return contents.equals(value);
	}
	
	public boolean equals(NSString value) {
		return contents.equals(value.contents);
	}
	
	public static String MD5Hash(String source) {
		return HexUtility.toHexString(MD5HashBytes(source));
	}


	/**
	 * Returns null, after logging a warning, when MD5 or UTF-8 is unavailable.
	 */
	public static byte[] MD5HashBytes(String source) {
		byte[] result = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			result = md.digest(source.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			Log.w(TAG, "MD5 is not available", e);
		} catch (UnsupportedEncodingException e) {
			Log.w(TAG, "Unsupported encoding UTF-8", e);
		}
		return result;
	}
	
	/**
	 * Each value replaces the first %@ still left, in order, so ("%@ of %@", 3, 5) gives "3 of 5".
	 * quoteReplacement keeps $ and \ in a value from being read as group references, and surplus
	 * values change nothing.
	 */
	public static String stringWithFormat(String format, Object... values) {
		String result = format;
		for (Object value : values) {
			result = result.replaceFirst("%@", Matcher.quoteReplacement(value.toString()));
		}
		
		return result;
	}
	
	/**
	 * Null, empty or unparseable input gives 0; "12a" gives 0.
	 */
	public static int intValue(String source) {
		int result = 0;
		
		if (source != null && source.length() > 0) {
			try {
				result = Integer.parseInt(source);
			} catch (Exception e) {
				result = 0;
			}
		}
		
		return result;
	}
	
	/**
	 * Only the first character counts: "yes", "True" and "10" give true, while "0", "no", empty
	 * and null give false.
	 */
	public static boolean boolValue(String source) {
		boolean result = false;
		
		if (source != null && source.length() > 0) {
			char c = source.charAt(0);
			
			if ((c == 'Y') || (c == 'y') || (c == 'T') || (c == 't') || ((c >= '1') && (c <= '9'))) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * The one-argument URLEncoder.encode uses the platform default charset and turns spaces into
	 * '+'.
	 */
	public static String encodedURLString(String source) {
		return URLEncoder.encode(source);
	}
	
	public String getString() {
		return contents;
	}
	
	public static String encodedURLParameterString(String source) {
		return URLEncoder.encode(source);
	}

	public static String stringByReplacingOccurrencesOfStringWithString(String source, String search, String replace) {
		return source.replace(search, replace);
	}

	/**
	 * Only UTF8 is handled; any other encoding throws IllegalStateException.
	 */
	public static NSData dataUsingEncoding(String source, NSStringEncoding encoding) {
		NSData result;
		
		try {
			switch (encoding) {
			case UTF8:
				result = NSData.dataWithBytesNoCopy(source.getBytes("UTF-8"));
				break;
				
			default:
				throw new IllegalStateException(encoding + " is not supported.");
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(encoding + " was not convertible to.");
		}
		
		return result;
	}
	
	public static String stringWithContentsOfFileEncodingAndError(String filePath, NSStringEncoding encoding,
			Out<NSError> error) {
		String result = null;
		InputStream stream = null;
		
		try {
			AssetManager am = Support.getContext().getAssets();
			// An absolute path is read from the file system; any other path is opened as an app
			// asset.
			stream = new File(filePath).isAbsolute() ? new FileInputStream(filePath) : am.open(filePath);
			
			byte[] buf = new byte[16 * 1024];
			ByteArrayOutputStream byteBuf = new ByteArrayOutputStream(buf.length);
			
			for (int bytes = stream.read(buf); bytes != -1; bytes = stream.read(buf)) {
				byteBuf.write(buf, 0, bytes);
			}
			
			// Bytes are decoded with the platform default charset.
			result = new String(byteBuf.toByteArray());
		} catch (IOException e) {
			// The error holder must not be null, because the NSError is stored there and null is
			// returned.
			error.setValue(NSError.errorWithException(e));
			result = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		
		return result;
	}

	/**
	 * Malformed JSON, or JSON whose top level is not an object, yields an empty dictionary, the
	 * same result as an empty object.
	 */
	public static NSDictionary JSONValue(String json) {
		NSDictionary result;
		JSONObject dict;
		try {
			dict = new JSONObject(json);
			result = NSDictionary.dictionaryFromJSON(dict);
		} catch (JSONException e) {
			result = NSDictionary.dictionary();
		}
		
		return result;
	}

	public static NSArray componentsSeparatedByString(String source, String string) {
		// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty parts, so
		// "a,b," split on "," gives "a", "b", "".
		String[] parts = source.split(Pattern.quote(string), -1);
		
		return NSArray.arrayWithArray(parts);
	}

	public static NSArray pathComponents(String path) {
		// Runs of slashes act as one separator, and a leading slash leaves an empty first part
		// that becomes "/". "/usr//lib/" gives "/", "usr", "lib", and an empty path gives "/".
		String[] components = path.split("/+");
		
	    if (components.length >= 1 && components[0].length() == 0) {
	    	components[0] = "/";
	    }
	    
		return NSArray.arrayWithArray(components);
	}

	public static String convertStreamToStringWithStringEncoding(InputStream is, NSStringEncoding encoding) throws IOException {
		String result = "";
		
		// A null stream gives "". Otherwise the text is read in 1024-char chunks, and the stream
		// is not closed here.
		if (is != null) {
			// Always decodes as UTF-8, whatever encoding is passed in
			Writer writer = new StringWriter();
	
			char[] buffer = new char[1024];
			String charsetName = StringUtil.stringEncodingToString(NSStringEncoding.UTF8);
			Reader reader = new BufferedReader(new InputStreamReader(is, charsetName));
			int n;
			for (n = 0; (n = reader.read(buffer)) != -1; ) {
				writer.write(buffer, 0, n);
			}

			result = writer.toString();
		}
		
		return result;
	}
}
