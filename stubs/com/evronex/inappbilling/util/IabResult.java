// Stand-in for the in-app billing helper's IabResult (com.evronex.inappbilling.util; the store's
// billing service is not rebuilt): a billing response code and its message.
package com.evronex.inappbilling.util;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The code shows as a bare number, where the real IabResult puts its description in the
        // message.
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
