package mediainfo;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the duration of one source at a time. Each setDataSource replaces the last one.
 */
public final class MediaInfoReader {
    public static final Companion Companion = new Companion();
    private int duration = -1;

    private MediaInfoReader() {
    }

    /**
     * Reads the descriptor's byte range, which stays open for the caller to close. Returns false,
     * with the duration unknown, when the retriever rejects it or gives a non-numeric duration.
     */
    public boolean setDataSource(AssetFileDescriptor afd) {
        duration = -1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                duration = Integer.parseInt(durationText);
            }
            return true;
        } catch (RuntimeException e) {
            // An unreadable source throws IllegalArgumentException or a plain RuntimeException.
            return false;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // The duration is already read.
            }
        }
    }

    /**
     * Duration in milliseconds of the last accepted source, or -1 when unknown.
     */
    public int getDuration() {
        return duration;
    }

    public static final class Companion {
        private Companion() {
        }

        // A descriptor needs no context; the parameter keeps the callers' form.
        public Builder create(Context context) {
            return new Builder();
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public MediaInfoReader build() {
            return new MediaInfoReader();
        }
    }
}
