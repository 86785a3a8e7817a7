/*
 * Pairs an AudioCacheService with the path of a file, as the completion callback of a
 * FileDeleteTask.
 */
package com.NorriRix.healty.chudev;

/**
 * Keeps the service and path; onDeleted does nothing with the result.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean status) {
    }
}
