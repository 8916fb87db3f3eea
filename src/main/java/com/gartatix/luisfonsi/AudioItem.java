/*
 * An immutable track of a playlist: URL, title, description and type are fixed at construction;
 * Serializable lets Java serialization write it.
 */
package com.gartatix.luisfonsi;

import java.io.Serializable;

/**
 * A track of a playlist.
 */
public class AudioItem implements Serializable {

    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
