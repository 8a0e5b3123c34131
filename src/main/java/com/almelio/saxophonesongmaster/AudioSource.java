/*
 * Names where an audio file can be found: a bundled asset, a download, an external download, or
 * nowhere.
 */
package com.almelio.saxophonesongmaster;

enum AudioSource {
    ASSET, DOWNLOAD, DOWNLOADEXTERNAL, NOT_FOUND
}
