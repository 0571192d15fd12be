/*
 * Mutable dictionary on top of NSDictionary: static factories build instances, and the editing
 * methods change the inherited contents map either directly or through put. The dictionary-named
 * factories here hand back mutable instances, so callers of this class always get something they
 * can edit.
 */
package com.welteno.mocha;

public class NSMutableDictionary extends NSDictionary {
	protected static final long serialVersionUID = 1L;
	
	public static NSDictionary dictionary() {
		return mutableDictionary();
	}
	
	public static NSDictionary dictionaryWithDictionary(NSDictionary params) {
		return mutableDictionaryWithDictionary(params);
	}
	
	public static NSDictionary dictionaryWithObjectsAndKeys(Object... objectsAndKeys) {
		return mutableDictionaryWithObjectsAndKeys(objectsAndKeys);
	}
	
	public static NSMutableDictionary mutableDictionary() {
		return new NSMutableDictionary();
	}
	
	public static NSMutableDictionary mutableDictionaryWithDictionary(NSDictionary params) {
		return new NSMutableDictionary(params);
	}
	
	public static NSMutableDictionary mutableDictionaryWithObjectsAndKeys(Object... objectsAndKeys) {
		// Arguments alternate object then key, so capacity is half the length;
		// ("v1","k1","v2","k2") gives capacity 2 and maps k1 to v1 and k2 to v2.
		NSMutableDictionary dict = new NSMutableDictionary(objectsAndKeys.length/2);
		for (int i=0; i<objectsAndKeys.length; i=i+2) {
			// A pair with a null object or a null key is skipped, and each key is cast to String.
			if (objectsAndKeys[i] != null && objectsAndKeys[i+1] != null) {
				dict.put((String)objectsAndKeys[i+1], objectsAndKeys[i]);
			}
		}
		return dict;
	}
	
	public NSMutableDictionary() {
	}
	
	public NSMutableDictionary(NSDictionary dictionary) {
		super(dictionary);
	}
	public NSMutableDictionary(int capacity) {
		super(capacity);
	}
	
	public void setObjectForKey(Object anObject, String aKey) {
		this.put(aKey, anObject);
	}

	/**
	 * Uses putAll, so a key already present takes the value from otherDictionary; a null argument
	 * changes nothing.
	 */
	public void addEntriesFromDictionary(NSDictionary otherDictionary) {
		if (otherDictionary != null) {
			contents.putAll(otherDictionary.contents);
		}
	}

	/**
	 * Clears first, so afterwards only otherDictionary's entries remain; passing null leaves the
	 * dictionary empty.
	 */
	public void setDictionary(NSDictionary otherDictionary) {
		removeAllObjects();
		if (otherDictionary != null) {
			addEntriesFromDictionary(otherDictionary);
		}
	}
	
	public void removeObjectForKey(Object aKey) {
		contents.remove(aKey);
	}

	public void removeAllObjects() {
		contents.clear();
	}

	public void removeObjectsForKeys(NSArray keyArray) {
		for (Object key : keyArray) {
			removeObjectForKey(key);
		}
	}

}
