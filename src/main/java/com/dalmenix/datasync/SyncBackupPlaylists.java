/*
 * Sends each playlist from PlaylistMgr.queryPlaylists to the peer as a "$playlist:" line. The line
 * holds the playlist id, its Base64 name and the Base64 of its member titles joined by '/'. As in
 * the music thread, the count comes first, rows are framed by "$batch:" and "$end:" and
 * acknowledged, and logout follows. A second cursor is opened and closed for each playlist's
 * members.
 */
package com.dalmenix.datasync;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.shcandroid.base64.Base64Encoder;

public class SyncBackupPlaylists extends AbsSyncThread {

    public SyncBackupPlaylists(Context context, int port, Runnable onEnd) {
        super(context, port,onEnd);
    }

    @Override
    protected void process() throws LocalException, RemoteException, SocketDataTransferException {
        Cursor cs = null;
        try {
            cs = PlaylistMgr.queryPlaylists(m_context);
            int size = cs.getCount();

            sendCommand("$count:", String.valueOf(size), true);

            // With no playlists no batch is framed; only the count and the logout are sent.
            if(size>0){
                sendCommand("$batch:", "", true);

                boolean b = cs.moveToFirst();
                for(int i=0; b; b=cs.moveToNext(), ++i){
                    if(i+1==0){
                        sendCommand("$end:","",true);
                        readFeedback("$batch:");
                        sendCommand("$batch:","", true);
                    }

                    //$playlist:id,name,[a1/a2/a3/..]

                    PlaylistMgr.Playlist pl = PlaylistMgr.playlistFromCursor(cs);
                    // Null or empty titles are skipped, and '/' goes only between kept titles;
                    // titles "A", "", "B" join as "A/B".
                    StringBuilder sbMember = new StringBuilder();
                    Cursor csMembers = null;
                    try{
                        csMembers = PlaylistMgr.queryPlaylistMembers(m_context, pl._id);
                        while(csMembers.moveToNext()){
                            String member = csMembers.getString(csMembers.getColumnIndex(MediaStore.Audio.Media.TITLE));
                            if(member==null || "".equals(member))
                                continue;
                            if(sbMember.length()>0)
                                sbMember.append('/');
                            sbMember.append(member);
                        }
                    }finally{
                        // Each playlist's member cursor is closed before the next playlist, even
                        // when reading it throws.
                        if(csMembers!=null)
                        csMembers.close();
                    }

                    // The joined member string is Base64-encoded as a whole; a playlist with no
                    // titled members sends the encoding of an empty string.
                    String infoLine = String.format("%d,%s,%s", pl._id, Base64Encoder.encode(pl.name,"utf-8"), Base64Encoder.encode(sbMember.toString(),"utf-8"));
                    sendCommand("$playlist:", infoLine, false);
                }

                sendCommand("$end:","",true);
                readFeedback("$batch:");
            }

            // logout
            sendCommand("$end:", "", true);
            readFeedback("$bye:");

        }
        finally{
            if(cs!=null)
                cs.close();
        }

    }
}
