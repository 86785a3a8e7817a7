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
	public void onError(String path,
		int statusCode) {
		// Only status codes -3 and -1 keep the reported text.
		if (statusCode == -3 ||
			statusCode ==
			-1) {
			// The path argument, not any page body, is stored.
			this.activity.lastBadHtml = path;
		}
	}
}
