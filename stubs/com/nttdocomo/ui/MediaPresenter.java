/*
 * Stand-in for the phone's platform (DoJa com.nttdocomo.ui), written from the game's calls:
 * a presenter of a media resource.
 */
package com.nttdocomo.ui;

public interface MediaPresenter {
    void play();

    void stop();

    void setMediaListener(MediaListener listener);
}
