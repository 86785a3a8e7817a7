package com.NorriRix.healty.chudev;

final class Audio503182$16 implements MetadataLoadTask.ResultListener {
	final Audio503182 this$0;
	final AudioItem val$item;

	Audio503182$16(Audio503182 audio503182, AudioItem audioitem)
    {
        this$0 = audio503182;
        val$item = audioitem;
    }

        @Override
        public final void onResult(LoadResult result)
        {
            Audio503182.access$3300(this$0, val$item, result);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 keep the error text in lastBadHtml. Every other code is
            // ignored.
            if(i == -3 || i == -1)
                this$0.lastBadHtml = s;
        }

}
