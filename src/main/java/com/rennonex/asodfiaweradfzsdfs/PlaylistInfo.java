/*
 * Mutable public fields with no constructor logic, methods or checks. Every String starts null and
 * every number starts at 0 until a caller assigns it, so code that reads a field may find null or
 * zero. The class is package-private, so only code in this package sees it.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * What is known about a playlist besides its tracks: the settings that a {@link Playlist} and the
 * {@link Playlist.PlaylistExpander} that builds it both hold.
 */
class PlaylistInfo {

    /**
     * Title, description, author, category, artwork and more about the playlist, as its feed or
     * its screen gives them. Expanding and saving keep them.
     */
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String genre;
    public String language;
    public String country;
    public String album;
    public String publisher;
    public String copyright;
    public String annotation;
    /** Address of a web page about the playlist, of a page describing it, of a preview. */
    public String info;
    public String infoDescriptionUrl;
    public String previewUrl;
    /** Address of the playlist on the web, and of its icon. */
    public String url;
    public String iconUrl;
    public String type;
    public String label;
    public String tag;
    public String extra;
    public String header;
    public String metadata;
    public String attributes;
    public String properties;
    public String options;
    public String sortOrder;
    public String filename;
    public String ownerId;
    /**
     * No range is enforced on flags, version or position: any int is stored as given.
     */
    public int flags;
    public int version;
    /** Playback position in the current track, in milliseconds. */
    public int position;
    /** Length of the playlist, in milliseconds. */
    public long duration;
    /** Times in milliseconds since the epoch: made, last refreshed, saved, out of date. */
    public long createdAt;
    /**
     * Each is zero until assigned, and nothing here keeps them in order: a createdAt later than
     * lastModified is stored as is.
     */
    public long lastModified;
    public long timeSaved;
    public long expiresAt;
}
