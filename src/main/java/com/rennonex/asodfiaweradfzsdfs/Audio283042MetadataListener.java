/*
 * Bridges a stream metadata fetch for one item back to Audio283042. A result is handed to
 * showTrackInfoDialog together with the item. Error codes -3 and -1 store the text in lastBadHtml,
 * and any other code leaves it as it was.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Download callbacks for one item's stream metadata.
 */
final class Audio283042MetadataListener implements MetadataFetchTask.Listener
{
  final Audio283042 outer;
  final AudioItem item;

  Audio283042MetadataListener(Audio283042 outer, AudioItem item)
  {
     this.outer = outer;
     this.item = item;
  }

  @Override
  public final void onMetadata(final StreamMetadata streamMetadata)
  {
     outer.showTrackInfoDialog(item, streamMetadata);
  }

  @Override
  public final void onError(final String html, final int errorCode)
  {
     switch (errorCode)
     {
        // keep the page that could not be read or parsed
        case -3:
        case -1:
           outer.lastBadHtml = html;
           break;

        default:
           break;
     }
  }
}
