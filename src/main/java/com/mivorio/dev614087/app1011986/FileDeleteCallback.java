/*
 * Holds the service and path of a cache file deleted after a merge; its result handler does
 * nothing with either outcome.
 */
package com.mivorio.dev614087.app1011986;

final class FileDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleteResult(boolean success) {
    }

}
