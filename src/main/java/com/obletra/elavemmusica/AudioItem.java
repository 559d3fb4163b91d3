package com.obletra.elavemmusica;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. The uri is a path under the playlist's asset folder, a file path or a URL, as the
 * source says.
 */
public class AudioItem implements Parcelable {

    enum Source {
        ASSET, FILE, REMOTE, STREAM;

        boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    String uri;
    String title;
    String description;
    String artist = "";
    String album = "";
    String year = "";
    final Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A file on the network that can be downloaded, as opposed to a live stream. */
    boolean isRemote() {
        return source == Source.REMOTE;
    }

    /** The uri is a network address worth showing, for example in the share text. */
    boolean hasUri() {
        return source == Source.REMOTE || source == Source.STREAM;
    }

    boolean isSameTrack(AudioItem other) {
        return other != null && source == other.source && uri.equals(other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] { uri, title, description, artist, album, year, source.name() });
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final String[] s = in.createStringArray();
            final AudioItem item = new AudioItem(s[0], s[1], s[2], Source.valueOf(s[6]));
            item.artist = s[3];
            item.album = s[4];
            item.year = s[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
