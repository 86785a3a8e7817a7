/*
 * When run, removes the progress dialog and opens Audio503182's track-info dialog for one
 * AudioItem showing only its title and description, with every other info field emptied.
 */
package com.NorriRix.healty.chudev;

final class Audio503182RefreshTask
    implements Runnable
{
    final Audio503182 audio;
    final AudioItem item;

    Audio503182RefreshTask(Audio503182 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

        @Override
        public final void run()
        {
            // This clears the same fields as a null trackInfo, with no track lookup. Only title
            // and description come from the item.
            audio.removeDialog(Audio503182.DIALOG_TRACK_INFO_PROGRESS);
            audio.prepareTrackInfo();
            // Here updateTrackInfoDialog runs before the info fields are assigned, whereas
            // Audio503182TrackInfoCallback calls it after them.
            audio.updateTrackInfoDialog();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            audio.refreshTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.showDialog(Audio503182.DIALOG_TRACK_INFO);
        }

}
