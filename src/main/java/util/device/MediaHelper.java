/*
 * Reads media durations: raw resources through a MediaInfoReader built once per instance, and
 * video files through a short-lived MediaMetadataRetriever. One shared instance is created by
 * Companion.getInstance(context) on its first call and stored in a static field; later calls
 * return it and ignore the context they pass. setInstance can replace or clear that field, and if
 * it is cleared the next getInstance(context) builds a new one.
 */
package util.device;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import mediainfo.MediaInfoReader;

public final class MediaHelper {
    public static final Companion Companion = new Companion(null);
    private static MediaHelper instance;
    private final MediaInfoReader reader;
    private final Context context;

    private MediaHelper(Context context) {
        this.context = context;
        this.reader = MediaInfoReader.Companion.create(context).build();
    }

    public /* synthetic */ MediaHelper(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static final MediaHelper getInstance() {
        return instance;
    }

    public static final void setInstance(MediaHelper mediaHelper) {
        instance = mediaHelper;
    }

    // What @JvmStatic gives the companion's getInstance: Kotlin callers cannot reach the Companion field.
    public static final MediaHelper getInstance(Context context) {
        return Companion.getInstance(context);
    }

    /**
     * Returns -1 when the resource has no file descriptor or the reader rejects it; otherwise it
     * returns whatever duration the reader reports.
     */
    public final int getRawResourceDuration(int rawId) {
        AssetFileDescriptor descriptor = this.context.getResources().openRawResourceFd(rawId);
        return (descriptor == null || !this.reader.setDataSource(descriptor)) ? -1 : this.reader.getDuration();
    }

    public final long getVideoDurationMs(File file) throws IOException {
        Long durationMs;
        Intrinsics.checkNotNullParameter(file, "file");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this.context, Uri.fromFile(file));
            // The duration metadata is text in milliseconds; a non-numeric value makes parseLong
            // throw, with the finally still releasing the retriever.
            String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationText != null) {
                durationMs = Long.parseLong(durationText);
            } else {
                durationMs = null;
            }
        } finally {
            // Release runs on every path out of the try, so the retriever is freed even when
            // setDataSource throws.
            retriever.release();
        }
        if (durationMs != null) {
            return durationMs.longValue();
        }
        // A file without duration metadata yields 1 rather than 0.
        return 1L;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final MediaHelper getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (MediaHelper.getInstance() == null) {
                setInstance(new MediaHelper(context, null));
            }
            return MediaHelper.getInstance();
        }
    }
}
