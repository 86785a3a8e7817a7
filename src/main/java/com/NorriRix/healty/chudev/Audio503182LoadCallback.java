package com.NorriRix.healty.chudev;

final class Audio503182LoadCallback implements MetadataLoadTask.ResultListener {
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
        public final void onError(String lastBadHtml, int loadErrorCode)
        {
            // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is
            // ignored.
            if(loadErrorCode == -3 || loadErrorCode == -1)
                audio.lastBadHtml = lastBadHtml;
        }

}
