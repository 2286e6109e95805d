// Stands in for GetMessageAttachmentResponse of the maker's native client library, which can't be had:
// the answer to getMessageAttachment.
package com.evronex.client;

public class GetMessageAttachmentResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String contentBase64;

    public String getContentBase64() {
        return contentBase64;
    }

    public void setContentBase64(String contentBase64) {
        this.contentBase64 = contentBase64;
    }
}
