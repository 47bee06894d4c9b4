/*
 * Holds one recording's display data. Size, time, samples and cal are kept as preformatted strings
 * that the list adapter shows as they are, and isPlaying controls its playing icon.
 */
package com.brasara.android.pcmrecorder;

import java.util.Date;

public class MusicItem {
    public String path;
    public String title;
    public String size;
    public String time;
    public String samples;
    public String cal;
    public Date date;
    public boolean isPlaying = false;

    public MusicItem( String path, String title, String size, String time, String samples, String cal, Date date, boolean isPlaying ){
        this.path = path;
        this.title = title;
        this.size = size;
        this.time = time;
        this.samples = samples;
        this.cal = cal;
        this.date = date;
        this.isPlaying = isPlaying;
    }
}
