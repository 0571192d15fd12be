/*
 * Mutable string on top of NSString: each edit builds a new String, through concat or a temporary
 * StringBuffer, and stores it back in the inherited contents field.
 */
package com.welteno.mocha;

public class NSMutableString extends NSString {
	public static NSMutableString stringWithCapacity(int capacity) {
		return new NSMutableString(capacity);
	}
	
	public static NSMutableString stringWithString(String aString) {
		return new NSMutableString(aString);
	}
	
	public NSMutableString() {
		super("");
	}
	
	public NSMutableString(int capacity) {
		super(""); // destination is a Java String, not a StringBuffer;
	}
	
	public NSMutableString(String aString) {
		super(aString);
	}
	
	/**
	 * Only %@ placeholders are filled, as stringWithFormat does, before the result is appended.
	 */
	public void appendFormat(String format, Object... values) {
		String value = NSString.stringWithFormat(format, values);
		contents = contents.concat(value);
	}
	
	public void appendString(String string) {
		contents = contents.concat(string);
	}
	
	/**
	 * Removes length characters from location; on "abcdefg", location 2 and length 3 delete "cde"
	 * and leave "abfg".
	 */
	public void deleteCharactersInRange(NSRange aRange) {
		StringBuffer newString = new StringBuffer(contents);
		newString.delete(aRange.location(), aRange.location()+aRange.length());
		contents = newString.toString();
	}
	
	public void insertStringAtIndex(String aString, int anIndex) {
		StringBuffer newString = new StringBuffer(contents);
		newString.insert(anIndex, aString);
		contents = newString.toString();
	}
	
	public void replaceCharactersInRangeWithString(NSRange aRange, String aString) {
		StringBuffer newString = new StringBuffer(contents);
		newString.replace(aRange.location(), aRange.location()+aRange.length(), aString);
		contents = newString.toString();
	}

	/**
	 * Returns the new contents, which is the argument itself.
	 */
	public String setString(String aString) {
		contents = aString;
		return contents;
	}
	
}
