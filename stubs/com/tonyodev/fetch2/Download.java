// Stand-in for com.tonyodev.fetch2.Download (Fetch2 download manager): the state of one download.
package com.tonyodev.fetch2;

public interface Download {
    int getId();

    String getUrl();

    String getFile();

    /** Percent done (0-100), or -1 while the size is unknown. */
    int getProgress();

    Error getError();
}
