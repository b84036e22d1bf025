/*
 * Sends the music entries returned by MusicStoreMgr.queryMusic for m_type to the peer as "$music:"
 * lines. The count goes first, then the rows in "$batch:"/"$end:" groups of 100, each acknowledged
 * by the peer's "$batch:". The cursor is closed in a finally block.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.database.Cursor;

import com.shcandroid.base64.Base64Encoder;

public class SyncBackupMusicThread extends AbsSyncThread {

    private MusicStoreMgr.MUSIC_TYPE m_type;

    public SyncBackupMusicThread(Context context, int port, Runnable onEnd, MusicStoreMgr.MUSIC_TYPE type) {
        super(context, port, onEnd);
        m_type = type;
    }

    @Override
    protected void process() throws LocalException, RemoteException, SocketDataTransferException {
        Cursor cs = null;
        try {
            cs = MusicStoreMgr.queryMusic(m_context, m_type);
            int size = cs.getCount();

            sendCommand("$count:", String.valueOf(size), true);

            // With zero rows no batch is framed, and the peer gets "$count:0" followed by the
            // logout.
            if (size > 0) {
                sendCommand("$batch:", "", true);

                boolean b = cs.moveToFirst();
                for (int i = 0; b; b = cs.moveToNext(), ++i) {
                    // At i = 100, 200, … the open batch is closed and acknowledged and a new one
                    // opened; 250 rows go as 100, 100 and 50. The i > 0 test prevents closing
                    // before the first row.
                    if (i > 0 && i % 100 == 0) {
                        sendCommand("$end:", "", true);
                        readFeedback("$batch:");
                        sendCommand("$batch:", "", true);
                    }

                    // $music:id,_display_name,_date_modified,_data,_size,duration

                    MusicStoreMgr.Music mu = MusicStoreMgr.musicFromCursor(cs);
                    // Name and path are Base64 of UTF-8, so commas in them cannot split the
                    // fields; the other four values are decimal numbers.
                    String infoLine = String.format("%d,%s,%d,%s,%d,%d", mu._id, Base64Encoder.encode(mu.displayName,"utf-8"), mu.dateModified,
                            Base64Encoder.encode(mu.data,"utf-8"), mu.size, mu.secs);
                    sendCommand("$music:", infoLine, false);
                }

                sendCommand("$end:", "", true);

                readFeedback("$batch:");
            }

            // logout
            sendCommand("$end:", "", true);
            readFeedback("$bye:");

        } finally {
            if (cs != null)
                cs.close();
        }

    }

}
