/*
 * MetadataFetchTask listener for Audio283090. Metadata is forwarded with the stored item to
 * showTrackInfo, and errors can only update lastBadHtml.
 */
package com.rennonex.asodfiaweradfzsdfs;

/**
 * Each listener is tied to the one item it was created for.
 */
final class Audio283090MetadataListener implements MetadataFetchTask.Listener
{
  final Audio283090 outer;
  
  final AudioItem item;
  
  Audio283090MetadataListener(final Audio283090 activity, final AudioItem item)
  {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public void onMetadata(final StreamMetadata info)
  {
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public void onError(final String url, final int errCode)
  {
    // Only codes -1 and -3 keep the url in lastBadHtml; other codes are dropped.
    switch (errCode)
    {
    // Codes without a case leave the switch with no effect, since there is no default.
    case -1:
    case -3:
      outer.lastBadHtml = url;
      break;
    }
  }
}
