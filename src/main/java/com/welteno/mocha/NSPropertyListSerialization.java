/*
 * Reading walks an XML pull parser recursively, turning dict, array, true/false, string, integer,
 * real, date and data elements into dictionaries, arrays, Boolean, String, Integer or Long,
 * Double, Date and NSData. Writing goes the other way into one StringBuilder, nesting each level
 * one tab deeper and escaping keys and strings. Both entry points catch any exception, put it in
 * the Out error when one is given, and return null.
 */
package com.welteno.mocha;

import android.util.Base64;
import android.util.Xml;

import com.welteno.mocha.support.Out;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads and writes XML property lists (format 1.0).
 */
public class NSPropertyListSerialization extends NSObject {

    public enum NSPropertyListReadOptions {
        Default
    }

    public enum NSPropertyListWriteOptions {
        Default
    }

    public enum NSPropertyListFormat {
        XMLFormat_v1_0
    }

    /**
     * XML declaration, plist doctype and opening plist tag; the writer appends the matching
     * closing tag.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n";

    /**
     * A new formatter per call, since SimpleDateFormat keeps mutable state; dates are written and
     * read as UTC in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Reads the property list in stream; null, with the cause in error, when it can't be read.
     */
    public static Object propertyListWithStreamOptionsFormatAndError(InputStream stream, NSPropertyListReadOptions options,
            NSPropertyListFormat format, Out<NSError> error) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // nextTag skips whitespace to the root element, which must be plist, then moves to the
            // single top-level value.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return readValue(parser);
        } catch (Exception e) {
            if (error != null) {
                error.setValue(NSError.errorWithException(e));
            }
            return null;
        }
    }

    /**
     * Expects the parser on a value's start tag and leaves it on that value's end tag, which is
     * what lets the dict and array loops call nextTag to reach the next child or the container's
     * own end tag.
     */
    private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if (tag.equals("dict")) {
            NSMutableDictionary dict = new NSMutableDictionary();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                // nextText reads the key element's text and stops on its end tag; the following
                // nextTag moves to the value element.
                String key = parser.nextText();
                parser.nextTag();
                dict.setObjectForKey(readValue(parser), key);
            }
            return dict;
        } else if (tag.equals("array")) {
            NSMutableArray array = new NSMutableArray();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.addObject(readValue(parser));
            }
            return array;
        } else if (tag.equals("true") || tag.equals("false")) {
            // true and false are empty elements, so this only moves to their end tag.
            parser.nextTag();
            return Boolean.valueOf(tag.equals("true"));
        }
        // Only string text is kept exactly, spaces included; numbers, dates and data are trimmed
        // so surrounding whitespace does not break parsing.
        String text = tag.equals("string") ? parser.nextText() : parser.nextText().trim();
        if (tag.equals("string")) {
            return text;
        } else if (tag.equals("integer")) {
            long value = Long.parseLong(text);
            // Values that survive a cast to int come back as Integer: 42 does, while 3000000000
            // casts to -1294967296 and stays a Long.
            if (value == (int)value) {
                return Integer.valueOf((int)value);
            }
            return Long.valueOf(value);
        } else if (tag.equals("real")) {
            return Double.valueOf(text);
        } else if (tag.equals("date")) {
            try {
                return dateFormat().parse(text);
            } catch (java.text.ParseException e) {
                // Raised as a parser error so the caller's catch turns it into an NSError like any
                // other read failure.
                throw new XmlPullParserException("Bad date " + text);
            }
        } else if (tag.equals("data")) {
            return NSData.dataWithBytesNoCopy(Base64.decode(text, Base64.DEFAULT));
        }
        throw new XmlPullParserException("Unknown property list element " + tag);
    }

    /**
     * Writes plist as an XML property list; null, with the cause in error, when a value can't be written.
     */
    public static NSData dataWithPropertyListFormatOptionsAndError(Object plist, NSPropertyListFormat format,
            NSPropertyListWriteOptions options, Out<NSError> error) {
        try {
            // The top-level value starts with no indent; each dict or array adds a tab for its
            // children.
            StringBuilder xml = new StringBuilder(HEADER);
            writeValue(xml, plist, "");
            xml.append("</plist>\n");
            return NSData.dataWithBytesNoCopy(xml.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            if (error != null) {
                error.setValue(NSError.errorWithException(e));
            }
            return null;
        }
    }

    private static void writeValue(StringBuilder xml, Object value, String indent) {
        if (value instanceof NSDictionary) {
            xml.append(indent).append("<dict>\n");
            for (Map.Entry<String, Object> entry : ((NSDictionary)value).entrySet()) {
                xml.append(indent).append("\t<key>").append(escape(entry.getKey())).append("</key>\n");
                writeValue(xml, entry.getValue(), indent + "\t");
            }
            xml.append(indent).append("</dict>\n");
        } else if (value instanceof NSArray) {
            xml.append(indent).append("<array>\n");
            for (Object item : (NSArray)value) {
                writeValue(xml, item, indent + "\t");
            }
            xml.append(indent).append("</array>\n");
        } else if (value instanceof Boolean) {
            xml.append(indent).append(((Boolean)value) ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            xml.append(indent).append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof Number) {
            xml.append(indent).append("<real>").append(value).append("</real>\n");
        } else if (value instanceof Date) {
            xml.append(indent).append("<date>").append(dateFormat().format((Date)value)).append("</date>\n");
        } else if (value instanceof NSData) {
            // NO_WRAP keeps the base64 on one line; the reader's DEFAULT decode accepts it.
            xml.append(indent).append("<data>").append(Base64.encodeToString(((NSData)value).bytes(), Base64.NO_WRAP)).append("</data>\n");
        } else if (value instanceof String || value instanceof NSString) {
            xml.append(indent).append("<string>").append(escape(value instanceof NSString ? ((NSString)value).getString() : (String)value)).append("</string>\n");
        } else {
            throw new IllegalArgumentException("Not a property list value: " + value);
        }
    }

    /**
     * & is replaced first, so the & of the entities added after it is not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;".
     */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
