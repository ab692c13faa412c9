package com.evnotro.nickyjamnewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, executed with the asset's file descriptor (which it closes),
 * and delivers them to the callback on the main thread. Nothing is delivered after cancel.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final InfoCallback callback;

    public AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return LocalMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            LocalMetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already read
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onResult((TrackMetadata) result);
    }
}
