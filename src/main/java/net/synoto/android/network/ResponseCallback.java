/*
 * Receives a request's outcome: body text on success, message on failure.
 */
package net.synoto.android.network;

public interface ResponseCallback {
    void onSuccess(String response);

    void onError(String error);
}
