package com.obletra.elavemmusica;

/**
 * The kind of player a screen drives.
 */
enum PlayerType {
    STREAM
}
