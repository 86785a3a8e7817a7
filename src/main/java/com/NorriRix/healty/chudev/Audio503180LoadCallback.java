/*
 * Receives the outcome of a MetadataLoadTask for one item. A result goes, together with that item,
 * to the activity's showTrackInfo. Either status-page error code records the failing uri in the
 * activity's lastBadHtml.
 */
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
	public void onError(final String uri, final int loadErrorCode) {
		// Only a missing or unusable status page stores the stream's uri on the activity; every
		// other code is ignored without any message to the user.
		switch (loadErrorCode)
		{
		case MetadataLoadTask.ERROR_BAD_STATUS_PAGE:
		case MetadataLoadTask.ERROR_NO_STATUS_PAGE:
			// Remember the uri whose status page could not be used for these error codes
			audio.lastBadHtml = uri;
			break;
		}
	}

	@Override
	public void onResult(final LoadResult loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
};
