package com.NorriRix.healty.chudev;

final class Audio503180LoadCallback implements MetadataLoadTask.ResultListener{
	final Audio503180 audio;
	final AudioItem item;

	Audio503180LoadCallback(final Audio503180 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onError(final String lastBadHtml, final int loadErrorCode) {
		// Only error codes -3 and -1 store the unusable HTML on the activity; every other code is
		// ignored without any message to the user.
		switch (loadErrorCode)
		{
		case -3:
		case -1:
			// Remember the HTML that could not be used for these error codes
			audio.lastBadHtml = lastBadHtml;
			break;
		}
	}

	@Override
	public void onResult(final LoadResult loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
};
