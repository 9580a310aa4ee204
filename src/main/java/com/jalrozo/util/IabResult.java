/*
 * Holds a message built once at construction, such as User canceled purchase (response: -1005).
 */
package com.jalrozo.util;

/**
 * The outcome of an in-app billing operation: a response code and a message that
 * describes it. IabException carries one as its error.
 */
public class IabResult {
    String mMessage;

    public IabResult(int response, String message) {
        mMessage = message + " (response: " + response + ")";
    }

    public String getMessage() { return mMessage; }
}
