/*
 * Callback for a request's outcome: either the response string, or the exception that stopped it.
 */
package com.garviNex;

interface HttpListener {

    void onFinish(String response);

    void onError(Exception e);
}
