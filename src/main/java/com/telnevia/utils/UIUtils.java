/*
 * Declares an empty class with no fields or methods.
 */
package com.telnevia.utils;

public class UIUtils {
}
