/*
 * String-keyed dictionary backed by a HashMap. Its static helpers build one from varargs,
 * property-list files, JSON or an Android Bundle, and writeToFileAtomically saves it as an XML
 * property list. Subclasses reach the map through contents and the protected get and put methods,
 * and dictionaryFromJSON builds the mutable subclass. equals and hashCode both depend only on
 * contents, so dictionaries with the same entries are equal.
 */
package com.welteno.mocha;

import android.os.Bundle;
import android.util.Log;

import com.welteno.mocha.support.StreamUtil;
import com.welteno.mocha.support.Support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSDictionary extends NSObject implements Iterable<String>, Serializable {

    protected static final long serialVersionUID = 1L;

    public static NSDictionary dictionary() {
        return new NSDictionary();
    }

    public static NSDictionary dictionaryWithContentsOfFile(String path) {
        InputStream input = null;
        try {
            // An absolute path is read from the file system, and any other path is opened from the
            // app's assets.
            input = new File(path).isAbsolute() ? new FileInputStream(path) : Support.getContext().getAssets().open(path);
            return (NSDictionary) NSPropertyListSerialization.propertyListWithStreamOptionsFormatAndError(input, NSPropertyListSerialization.NSPropertyListReadOptions.Default, NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0, null);
        } catch (IOException e) {
            // Gives null rather than an empty dictionary when the file cannot be read.
            return null;
        } finally {
            // Runs on both success and failure, so the stream is closed either way.
            if(input != null) {
                try {
                    input.close();
                }
                catch(IOException e) {
                }
            }
        }
    }

    public static NSDictionary dictionaryWithDictionary(NSDictionary params) {
        return new NSDictionary(params);
    }

    public static NSDictionary dictionaryWithObjectForKey(Object object, String key) {
        NSDictionary result = new NSDictionary(1);
        result.put(key, object);
        return result;
    }

    /**
     * Arguments alternate value then key; (v1, "a", v2, "b") maps "a" to v1 and "b" to v2.
     */
    public static NSDictionary dictionaryWithObjectsAndKeys(Object... objectsAndKeys) {
        NSDictionary result;
        if(objectsAndKeys == null) {
            result = NSDictionary.dictionary();
        } else if(objectsAndKeys.length % 2 != 0 && objectsAndKeys[objectsAndKeys.length - 1] != null) {
            throw new IllegalArgumentException("NSDictionary.dictionaryWithObjectsAndKeys requires an even number of parameters or an odd number of paramters with the final parameter null." );
        } else {
            result = new NSDictionary(objectsAndKeys.length / 2);
            for(int i = 0; i < objectsAndKeys.length; i += 2) {
                // Pairs with a null value or key are skipped; with five arguments the loop reaches
                // index 4, finds null there, and the && stops before index 5 is read.
                if(objectsAndKeys[i] != null && objectsAndKeys[i + 1] != null) {
                    result.put((String) objectsAndKeys[i + 1], objectsAndKeys[i]);
                }
            }
        }
        return result;
    }

    /**
     * Final, but the map itself is changed through put and by subclasses.
     */
    protected final Map<String, Object> contents;

    public NSDictionary() {
        contents = new HashMap<String, Object>();
    }

    public NSDictionary(int capacity) {
        contents = new HashMap<String, Object>(capacity);
    }

    public NSDictionary(Map<String, ?> map) {
        contents = new HashMap<String, Object>(map);
    }

    public NSDictionary(NSDictionary dictionary) {
        if(dictionary == null) {
            contents = new HashMap<String, Object>();
        } else {
            contents = new HashMap<String, Object>(dictionary.contents);
        }
    }

    @Override
    public Iterator<String> iterator() {
        return contents.keySet().iterator();
    }

    /**
     * Depends only on contents, matching equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        return prime + ((contents == null) ? 0 : contents.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets a subclass with the same entries compare equal.
        if (!(obj instanceof NSDictionary)) {
            return false;
        }
        NSDictionary other = (NSDictionary) obj;
        if (contents == null) {
            if (other.contents != null) {
                return false;
            }
        }
        else if (!contents.equals(other.contents)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return contents.toString();
    }

    public String description() {
        return this.toString();
    }

    public int count() {
        return contents.size();
    }

    /**
     * Returns null for a missing key, the same as for a key mapped to null.
     */
    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * These are the HashMap's live views, so removing through them changes this dictionary.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        return contents.entrySet();
    }

    public Set<String> keySet() {
        return contents.keySet();
    }

    public Collection<Object> values() {
        return contents.values();
    }

    /**
     * Writes the dictionary as an XML property list; returns false if the write throws IOException
     * or the rename fails.
     */
    public boolean writeToFileAtomically(String path, boolean atomically) {
        NSData data = NSPropertyListSerialization.dataWithPropertyListFormatOptionsAndError(this,
                                                                                                     NSPropertyListSerialization.NSPropertyListFormat.XMLFormat_v1_0,
                                                                                                     NSPropertyListSerialization.NSPropertyListWriteOptions.Default, null);
        // atomically: written to a temporary file first, which then replaces the file at path
        String writePath = atomically ? path + ".tmp" : path;
        FileOutputStream fos = null;
        boolean success = true;
        try {
            fos = new FileOutputStream(writePath);
            StreamUtil.copy(data.getInputStream(), fos);
        }
        catch (IOException ioe) {
            success = false;
            Log.e("NSDictionary", "Failed to write file", ioe);
        }

        finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                }
                catch (IOException ioe2) {
                }
            }
        }

        // The temporary file is renamed over path only if the write succeeded; errors while
        // flushing or closing are ignored.
        if (success && atomically) {
            success = new File(writePath).renameTo(new File(path));
        }
        return success;
    }

    public NSArray allKeys() {
        return NSArray.arrayWithCollection(contents.keySet());
    }

    public Object valueForKeyPath(String keyPath) {
        throw new NotImplementedException();
    }

    /**
     * Shallow copy: a new map that holds the same values.
     */
    public NSDictionary copy() {
        return new NSDictionary(contents);
    }

    /**
     * dictionaryFromJSON
     *
     * transforms a JSONObject to an NSDictionary, converting nested objects and arrays
     */
    public static NSDictionary dictionaryFromJSON(JSONObject json){
        // Nested objects and arrays are converted recursively, with arrays going through
        // NSArray.arrayFromJSON.
        try {
            NSMutableDictionary result = new NSMutableDictionary(json.length());
            Iterator<String> keys = json.keys();
            while(keys.hasNext()){
                String key = keys.next();
                Object obj = json.get(key);
                if(obj instanceof JSONObject) {
                    obj = dictionaryFromJSON((JSONObject)obj);
                } else if (obj instanceof JSONArray) {
                    obj = NSArray.arrayFromJSON((JSONArray)obj);
                }
                result.setObjectForKey(obj, key);
            }
            return result;
        } catch (JSONException e) {
            // Any JSONException gives an empty dictionary rather than the entries already
            // converted.
            return NSDictionary.dictionary();
        }
    }

    /**
     * JSONStringFromDictionary
     *
     * transforms an NSDictionary to a JSON-style string
     */
    public static String JSONStringFromDictionary(NSDictionary theDictionary) {
        // Keys are quoted but not escaped, and their order follows HashMap iteration.
        if (theDictionary != null) {
            StringBuilder returnString = new StringBuilder("{ ");
            Object val;
            String valString;

            int i = 0;
            int len = theDictionary.count();
            for (String key : theDictionary) {
                returnString.append("\"");
                returnString.append(key);
                returnString.append("\" : ");

                val = theDictionary.objectForKey(key);
                valString = NSObject.JSONStringFromValue(val);

                String comma = "";
                i++;
                // Every entry except the last is followed by ", " and the last by " ", so {a: 1}
                // gives "{ "a" : 1  }", with two spaces before the brace when the value string is
                // 1.
                if (i != len && len > 1) {
                    comma = ", ";
                } else {
                    comma = " ";
                }

                if (valString != null) {
                    returnString.append(valString);
                    returnString.append(comma);
                }
            }
            returnString.append(" }");

            return returnString.toString();
        } else {
            // Null gives an empty string here, where NSArray.JSONStringFromArray gives "{}".
            return "";
        }
    }
    
    /**
     * Copies each key and value from the Bundle; a null Bundle gives an empty dictionary.
     */
    public static NSDictionary dictionaryFromBundle(Bundle theSrc)
    {
        NSDictionary ret = new NSDictionary();
        if (theSrc != null) {
            for (String key: theSrc.keySet()) {
                ret.put(key, theSrc.get(key));
            }
            return ret;
        }

        return ret;
    }

    /**
     * Protected hooks that subclasses use to read and write contents.
     */
    protected Object get(Object key) {
        return contents.get(key);
    }

    protected Object put(String key, Object value) {
        return contents.put(key, value);
    }
}
