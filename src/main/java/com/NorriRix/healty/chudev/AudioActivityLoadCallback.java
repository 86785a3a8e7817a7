package com.NorriRix.healty.chudev;

/**
 * Hands a page load result for one playlist item back to the activity.
 */
final class AudioActivityLoadCallback implements
	MetadataLoadTask.ResultListener {
	private final Audio503169 activity;
	private final AudioItem item;

	AudioActivityLoadCallback(Audio503169 _activity, AudioItem _item) {
		this.activity = _activity;
		this.item = _item;
	}

	@Override
	public void onResult(final LoadResult result) {
		this.activity.showTrackInfo(
			this.item, result);
	}

	@Override
	public void onError(String uri,
		int statusCode) {
		// Only a missing or unusable status page keeps the reported uri.
		if (statusCode == MetadataLoadTask.ERROR_BAD_STATUS_PAGE ||
			statusCode ==
			MetadataLoadTask.ERROR_NO_STATUS_PAGE) {
			// The uri argument, not any page body, is stored.
			this.activity.lastBadHtml = uri;
		}
	}
}
