/*
 * Read-only ordered list backed by a java.util.List, with NSMutableArray adding the methods that
 * change it. Most static factories build an NSMutableArray and return it typed as NSArray.
 * arrayFromJSON converts JSON recursively, handing nested objects to
 * NSDictionary.dictionaryFromJSON, and JSONStringFromArray goes the other way through
 * NSObject.JSONStringFromValue. Iteration, lookup and the equality check all work on contents.
 */
package com.welteno.mocha;

import com.welteno.mocha.support.Selector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSArray extends NSObject implements Iterable<Object> {

    /**
     * The private constructor copies the list, so adding to or removing from the new array does
     * not change the source, though both still share the same elements.
     */
    public static NSArray arrayWithArray(NSArray array) {
        return new NSArray(array.contents);
    }

    public static NSArray arrayWithArray(String[] objects) {
        NSMutableArray result = new NSMutableArray(objects.length);
        for(int i = 0; i < objects.length; i ++) {
            result.addObject(objects[i]);
        }
        return result;
    }

    public static NSArray arrayWithCapacity(int count) {
        return new NSArray(count);
    }

    /**
     * A null collection gives an empty array, through the private constructor.
     */
    public static NSArray arrayWithCollection(Collection<? extends Object> source) {
        return new NSArray(source);
    }

    public static NSArray arrayWithObject(Object object) {
        NSMutableArray result = new NSMutableArray();
        result.addObject(object);
        return result;
    }

    public static NSArray arrayWithObjects(Object... objects) {
        NSMutableArray result = new NSMutableArray(objects.length);
        for(Object object : objects) {
            result.addObject(object);
        }
        return result;
    }

    /**
     * Nested JSONObject and JSONArray values are converted recursively; any other value is added
     * as it is.
     */
    public static NSArray arrayFromJSON(JSONArray jsonArray) {
        try {
            NSMutableArray result = new NSMutableArray(jsonArray.length());
            for(int i = 0; i < jsonArray.length(); i++ ) {
                Object obj = jsonArray.get(i);
                if(obj instanceof JSONObject) {
                    obj = NSDictionary.dictionaryFromJSON((JSONObject)obj);
                } else if (obj instanceof JSONArray) {
                    obj = arrayFromJSON((JSONArray)obj);
                }
                result.addObject(obj);
            }
            return result;
        } catch (JSONException e) {
        }
        // Reached only after a JSONException, and it returns an empty array rather than the
        // elements converted so far.
        return new NSArray();
    }

    /**
     * JSONStringFromArray
     *
     * transforms an NSArray to a brace-wrapped string of its JSON values
     */
    public static String JSONStringFromArray(NSArray theArray) {
        // Null and empty arrays both give "{}"; the result is wrapped in braces, not brackets.
        if (theArray == null) {
            return "{}";
        }

        if (theArray.count() == 0) {
            return "{}";
        }

        // For two elements whose value strings are 1 and 2, the loop appends "1, " and then "2",
        // and the closing " }" gives "{ 1, 2 }".
        StringBuilder returnString = new StringBuilder("{ ");

        String valString;
        Object val;

        int len = theArray.count();
        for (int i = 0; i < len; i++) {
            val = theArray.objectAtIndex(i);

            valString = NSObject.JSONStringFromValue(val);

            // Array values
            String comma = "";
            if (i < (len-1) && len > 1) {
                comma = ", ";
            } else if (i != (len-1)) {
                comma = " ";
            }

            // An element whose value string is null is skipped, comma and all.
            if (valString != null) {
                returnString.append(valString);
                returnString.append(comma);
            }
        }

        returnString.append(" }");

        return returnString.toString();
    }

    /**
     * Protected so that NSMutableArray can change it directly.
     */
    protected List<Object> contents;

    public NSArray() {
        contents = new ArrayList<Object>(1);
    }

    public NSArray(int initialCapacity) {
        contents = new ArrayList<Object>(initialCapacity);
    }

    public boolean containsObject(Object object) {
        return contents.contains(object);
    }

    public int count() {
        return contents.size();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty array, since it reads index -1.
     */
    public Object lastObject() {
        return contents.get(contents.size()-1);
    }

    public Object objectAtIndex(int i) {
        return contents.get(i);
    }

    public boolean isEqualToArray(NSArray array) {
        int thisArraySize = contents.size();
        if (thisArraySize != array.count()) return false;
        else {
            for (int i = 0; i < thisArraySize; i++) {
                // Compares element by element with equals, and treats two nulls at the same index
                // as equal.
                if (contents.get(i) == null ? array.objectAtIndex(i) != null : !contents.get(i).equals(array.objectAtIndex(i))) return false;
            }

            return true;
        }
    }

    public NSArray subarrayWithRange(int location, int length) {
        // Covers indexes location up to location + length - 1, so location 2 with length 3 gives
        // elements 2, 3 and 4; the result is copied, so it does not share the sublist with this
        // array.
        return NSArray.arrayWithCollection(this.contents.subList(location, location + length)).copy();
    }

    public String componentsJoinedByString(String string) {
        return join(contents, string);
    }

    /**
     * Sorts a copy, leaving this array in its original order.
     */
    public NSArray sortedArrayUsingSelector(final Selector selector) {
        NSArray copy = new NSArray(contents);

        Collections.sort(copy.contents, new Comparator<Object>() {
            @Override
            public int compare(Object lhs, Object rhs) {
                // The selector is called with no target and the two elements, and its result must
                // be an Integer that is negative, zero or positive, as a Comparator requires.
                Integer result = (Integer)selector.invokeWithError(null, lhs, rhs);
                return result.intValue();
            }
        });
        return copy;
    }

    @Override
    public Iterator<Object> iterator() {
        return contents.iterator();
    }

    /**
     * Copies the source into a new ArrayList; null gives an empty list.
     */
    private NSArray(Collection<? extends Object> source) {
        if(source == null) {
            contents = new ArrayList<Object>();
        } else {
            contents = new ArrayList<Object>(source);
        }
    }

    /**
     * Copies only the list, so both arrays share the same elements.
     */
    public NSArray copy() {
        return new NSArray(contents);
    }
    
    /**
     * Uses equals, and returns -1 when no element matches.
     */
    public int indexOfObject(Object obj) {
    	return contents.indexOf(obj);
    }

    private static String join(Collection<Object> values, String joinString) {
        return join(values.toArray(), joinString);
    }

    /**
     * An empty array gives ""; otherwise, for example, a, b and c joined with "-" give "a-b-c",
     * and null elements appear as "null".
     */
    private static String join(Object[] values, String joinString) {
        if(values.length == 0) {
            return "";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(values[0]);
            for(int i = 1; i < values.length; i ++) {
                builder.append(joinString).append(values[i]);
            }
            return builder.toString();
        }
    }
}
