/*
 * Receives the outcome of a track lookup for one AudioItem, copies it into Audio503182's info
 * fields, refreshes the views and the dialog, and then opens the track-info dialog. A null result
 * still opens the dialog, with blank lookup fields.
 */
package com.NorriRix.healty.chudev;

final class Audio503182TrackInfoCallback
    implements TrackInfoListener
{
    final Audio503182 audio;
    final AudioItem item;

    Audio503182TrackInfoCallback(Audio503182 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the info fields are filled, and the track-info
            // dialog is shown last.
            audio.removeDialog(Audio503182.DIALOG_TRACK_INFO_PROGRESS);
            audio.prepareTrackInfo();
            audio.infoTitle = item.title;
            // A null trackInfo blanks artist, album and year so that no values from an earlier
            // item remain. Title and description always come from the item.
            if(trackInfo != null)
            {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                // The TrackInfo values are copied as they are, so a null artist, album or year
                // from the lookup stays null, unlike the empty strings of the null branch.
                audio.infoYear = trackInfo.year;
            } else
            {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            // The shoutcast field is emptied on both branches; no value for it is taken from the
            // lookup.
            audio.infoShoutcast = "";
            audio.infoDescription = item.description;
            audio.refreshTrackInfoViews();
            audio.showingTrackInfo = true;
            audio.updateTrackInfoDialog();
            audio.showDialog(Audio503182.DIALOG_TRACK_INFO);
        }

}
