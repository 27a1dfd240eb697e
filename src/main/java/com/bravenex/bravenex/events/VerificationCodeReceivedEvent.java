package com.bravenex.bravenex.events;

/**
 * Carries a verification code that arrived outside the app, for the code screens to fill in.
 */
public class VerificationCodeReceivedEvent {
    private String code;

    public VerificationCodeReceivedEvent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
