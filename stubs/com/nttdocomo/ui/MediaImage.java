/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * an image resource; use() decodes it.
 */
package com.nttdocomo.ui;

public interface MediaImage {
    void use();

    Image getImage();
}
