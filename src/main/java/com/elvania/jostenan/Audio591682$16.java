package com.elvania.jostenan;

final class Audio591682$16 implements InfoRequest.Listener {
    final AudioItem item;
    final Audio591682 activity;	
	Audio591682$16(Audio591682 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResponse(InfoResponse response) {
		activity.displayTrackInfo(item, response);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the error text for the activity; other codes are dropped.
		switch (i) {
		case -3:
		case -1:
			activity.lastErrorHtml = s;
			break;

		default:
			break;
		}
	}
}
