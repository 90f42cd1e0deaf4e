package com.rennonex.asodfiaweradfzsdfs;

/**
 * Each listener is tied to the one item it was created for.
 */
final class Audio283090$16 implements MetadataFetchTask.Listener
{
  final Audio283090 outer;
  
  final AudioItem item;
  
  Audio283090$16(final Audio283090 activity, final AudioItem audioitem)
  {
    outer = activity;
    item = audioitem;
  }
  
  @Override
  public void onMetadata(final StreamMetadata info)
  {
    outer.showTrackInfo(item, info);
  }
  
  @Override
  public void onError(final String s, final int errCode)
  {
    // Only codes -1 and -3 keep the text in lastBadHtml; other codes are dropped.
    switch (errCode)
    {
    case -1:
    case -3:
      outer.lastBadHtml = s;
      break;
    }
  }
}
