/*
 * Declares an empty class with no fields or methods.
 */
package com.meltevia.taptip.net;

public class RequestHelper {

}
