// Stands in for Response of the maker's native client library, which can't be had: the answer to one
// request; the status is an ordinal of CommunicationManager.ResponseCode.
package com.evronex.client;

public class Response implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private int statusCode;
    private int requestId;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
