// Stands in for GetEntireContactListResponse of the maker's native client library, which can't be had:
// the answer to getEntireContactList.
package com.evronex.client;

public class GetEntireContactListResponse extends Response {
    private static final long serialVersionUID = 1L;
    private Contact[] contacts;

    public Contact[] getContacts() {
        return contacts;
    }

    public void setContacts(Contact[] contacts) {
        this.contacts = contacts;
    }
}
