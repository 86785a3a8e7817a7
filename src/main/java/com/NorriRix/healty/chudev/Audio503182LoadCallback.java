/*
 * Receives a MetadataLoadTask outcome for one AudioItem: a result goes with that item to
 * Audio503182.showTrackInfo, and an error at most records the failing uri in lastBadHtml, which
 * keeps only the latest such uri.
 */
package com.NorriRix.healty.chudev;

final class Audio503182LoadCallback implements MetadataLoadTask.ResultListener {
	/**
	 * item is the track the lookup was started for, so onResult can pass it along with the result.
	 */
	final Audio503182 audio;
	final AudioItem item;

	Audio503182LoadCallback(Audio503182 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

        @Override
        public final void onResult(LoadResult result)
        {
            audio.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String uri, int loadErrorCode)
        {
            // Only a missing or unusable status page keeps the stream's uri in lastBadHtml. Every
            // other code is ignored.
            if(loadErrorCode == MetadataLoadTask.ERROR_BAD_STATUS_PAGE
                    || loadErrorCode == MetadataLoadTask.ERROR_NO_STATUS_PAGE)
                audio.lastBadHtml = uri;
        }

}
