package com.NorriRix.healty.chudev;

final class Audio503182$17
    implements TrackInfoListener
{
    final Audio503182 this$0;
    final AudioItem val$item;

    Audio503182$17(Audio503182 audio503182, AudioItem audioitem)
    {
        this$0 = audio503182;
        val$item = audioitem;
    }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before the info fields are filled, and dialog 2 is shown last.
            this$0.removeDialog(3);
            Audio503182.access$5300(this$0);
            this$0.infoTitle = val$item.title;
            // A null trackinfo blanks artist, album and year so that no values from an earlier
            // item remain. Title and description always come from the item.
            if(trackinfo != null)
            {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoYear = trackinfo.year;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoYear = "";
            }
            this$0.infoShoutcast = "";
            this$0.infoDescription = val$item.description;
            Audio503182.access$5100(this$0);
            this$0.showingTrackInfo = true;
            Audio503182.access$5500(this$0);
            this$0.showDialog(2);
        }

}
