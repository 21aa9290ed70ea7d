/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * a sound resource.
 */
package com.nttdocomo.ui;

public interface MediaSound {
    void use();
}
