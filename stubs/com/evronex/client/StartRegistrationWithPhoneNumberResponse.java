// Stands in for StartRegistrationWithPhoneNumberResponse of the maker's native client library, which can't be had:
// the answer to startRegistrationWithPhoneNumber.
package com.evronex.client;

public class StartRegistrationWithPhoneNumberResponse extends Response {
    private static final long serialVersionUID = 1L;
    private String registrationTicket;

    public String getRegistrationTicket() {
        return registrationTicket;
    }

    public void setRegistrationTicket(String registrationTicket) {
        this.registrationTicket = registrationTicket;
    }
}
