/*
 * Declares an empty class with no fields or methods.
 */
package com.evtetec.common;

public class TwitterHandler {
}
