package com.lanrelio.library.utils.remotecontrol;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;
import android.os.Build;

/**
 * The lock screen and remote controls of the player: wraps a RemoteControlClient (API 14, so no
 * reflection is needed). It only takes effect once registered with
 * RemoteControlHelper.registerRemoteControlClient.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RemoteControlClientCompat {

    private final RemoteControlClient mActualRemoteControlClient;

    /**
     * @param pendingIntent the media button intent the remote controls send, usually a broadcast
     *                      to the app's media button receiver.
     */
    public RemoteControlClientCompat(PendingIntent pendingIntent) {
        mActualRemoteControlClient = new RemoteControlClient(pendingIntent);
    }

    /**
     * @param state one of the RemoteControlClient.PLAYSTATE_* values.
     */
    public void setPlaybackState(int state) {
        mActualRemoteControlClient.setPlaybackState(state);
    }

    /**
     * @param transportControlFlags RemoteControlClient.FLAG_KEY_MEDIA_* values, or-ed together.
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mActualRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * Nothing changes until apply() is called on the returned editor.
     *
     * @param startEmpty true to drop all the metadata shown so far.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(mActualRemoteControlClient.editMetadata(startEmpty));
    }

    RemoteControlClient getActualRemoteControlClient() {
        return mActualRemoteControlClient;
    }

    /**
     * Wraps a RemoteControlClient.MetadataEditor.
     */
    public static class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mActualMetadataEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor actualMetadataEditor) {
            mActualMetadataEditor = actualMetadataEditor;
        }

        /**
         * @param key a MediaMetadataRetriever.METADATA_KEY_* text key, such as the title or the
         *            artist.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mActualMetadataEditor.putString(key, value);
            return this;
        }

        /**
         * The client keeps the bitmap and recycles it once later artwork is applied, so callers
         * pass a copy they do not use elsewhere.
         *
         * @param key RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK.
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mActualMetadataEditor.putBitmap(key, bitmap);
            return this;
        }

        /**
         * Sends the edited metadata to the remote controls. The editor cannot be used afterwards.
         */
        public void apply() {
            mActualMetadataEditor.apply();
        }
    }
}
