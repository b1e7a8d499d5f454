/*
 * An enum with a single constant, so code that switches on it has only STREAM to handle.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * How the player gets its audio. The screens only stream.
 */
public enum PlayerType {
    STREAM
}
