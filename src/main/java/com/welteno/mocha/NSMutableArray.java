/*
 * Mutable form of NSArray, changing the inherited list in place. Its static arrayWithCapacity
 * hides NSArray's, so calling it through this class returns a mutable array.
 */
package com.welteno.mocha;

public class NSMutableArray extends NSArray {

    public static NSArray arrayWithCapacity(int count) {
        return mutableArrayWithCapacity(count);
    }

    public static NSMutableArray mutableArrayWithCapacity(int count) {
        return new NSMutableArray(count);
    }

    public NSMutableArray() {
        super();
    }

    public static NSMutableArray array() {
        return new NSMutableArray();
    }

    public NSMutableArray(int count) {
        super(count);
    }

    /**
     * Accepts null and duplicates, since it adds to an ArrayList.
     */
    public void addObject(Object object) {
        contents.add(object);
    }
    
    public void addObjectsFromArray(NSArray array) {
        for (Object obj : array) {
            contents.add(obj);
        }
    }

    /**
     * The index may run from 0 to count(); later elements shift up by one.
     */
    public void insertObjectAtIndex(Object object, int index) {
        contents.add(index, object);
    }

    public void setObjectAtIndex(Object object, int i) {
        contents.set(i, object);
    }

    public void removeAllObjects() {
        contents.clear();
    }

    /**
     * Throws IndexOutOfBoundsException when the array is empty.
     */
    public void removeLastObject() {
        contents.remove(contents.size()-1);
    }

    /**
     * The parameter is an Object, so even an Integer is removed by value, and only its first equal
     * match is removed; nothing happens if there is no match.
     */
    public void removeObject(Object object) {
        contents.remove(object);
    }

    /**
     * Removes by position and shifts later elements down by one.
     */
    public void removeObjectAtIndex(int i) {
        contents.remove(i);
    }


}
