package com.taldetor.android.util;

/**
 * Holds the seed that signatures are made with.
 */
public class Signer {

    private final String seed;

    public Signer(String seed) {
        this.seed = seed;
    }
}
