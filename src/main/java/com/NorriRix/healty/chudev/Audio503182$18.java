package com.NorriRix.healty.chudev;

final class Audio503182$18
    implements Runnable
{
    final Audio503182 this$0;
    final AudioItem val$item;

    Audio503182$18(Audio503182 audio503182, AudioItem audioitem)
    {
        this$0 = audio503182;
        val$item = audioitem;
    }

        @Override
        public final void run()
        {
            // This clears the same fields as a null trackinfo, with no track lookup. Only title
            // and description come from the item.
            this$0.removeDialog(3);
            Audio503182.access$5300(this$0);
            Audio503182.access$5500(this$0);
            this$0.infoTitle = val$item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
            this$0.infoShoutcast = "";
            this$0.infoDescription = val$item.description;
            Audio503182.access$5100(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

}
