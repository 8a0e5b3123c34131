/*
 * Names eight fixed item kinds as package-private enum constants.
 */
package com.almelio.saxophonesongmaster;

enum ItemType { SONG, COMINGSOON, UPDATEME, LESSON, BROWSE, LINK, ABOUT, ADVERT }
