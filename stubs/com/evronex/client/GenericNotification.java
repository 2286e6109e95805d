// Stands in for GenericNotification of the maker's native client library, which can't be had: a push
// of a named subtype with a list of string values.
package com.evronex.client;

public class GenericNotification extends Notification {
    private static final long serialVersionUID = 1L;
    private String subtype;
    private String[] data;

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getData(int index) {
        return data[index];
    }

    public void setData(String[] data) {
        this.data = data;
    }
}
