package com.taldetor.android.util;

/**
 * Holds the pass phrase that strings are encrypted with.
 */
public class StringEncrypter {

    private final String passPhrase;

    public StringEncrypter(String passPhrase) {
        this.passPhrase = passPhrase;
    }
}
