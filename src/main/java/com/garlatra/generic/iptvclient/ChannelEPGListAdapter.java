/*
 * Lists one channel's EPG programmes in a list view, reading every row straight from the
 * ChannelItem it wraps. Each row shows the start time and the title. The play button shows only
 * when the programme is still inside the channel's DVR window, and the current programme is marked
 * as live.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ChannelEPGListAdapter extends BaseAdapter {

    private static final String TAG = "IPTV/ChannelEPGAdapter"; // For debugging
    private Context mContext;
    private final ChannelItem mChannel;

    public ChannelEPGListAdapter(Context ctx, ChannelItem channel) {
        this.mContext = ctx;
        this.mChannel = channel;
    }

    @Override
    public int getCount() {
        return mChannel.getProgramsCount();
    }

    @Override
    public Object getItem(int position) {
        return mChannel.getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return mChannel.getIdAt(position);
    }

    public EPGItem getProgramAt(int position){
        return mChannel.getItemAt(position);
    }

    public EPGItem getProgramByID(int ID){
        return mChannel.getEPG().get(ID);
    }

    /**
     * Maps a programme ID to its row position through the channel's EPG keys; the fragment uses it
     * to scroll to the current programme.
     */
    public int getProgramPositionByID(int ID){
        return mChannel.getEPG().indexOfKey(ID);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recomputes which programme is current before each row is drawn, so the live marker
        // follows the clock as rows are redrawn.
        mChannel.updatePrevNowNext();
        // A fresh row is inflated on every call; convertView is never reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_tv_entity, parent, false);

        TextView currentProgramTime = view.findViewById(R.id.current_program_time);
        TextView currentProgramTitle = view.findViewById(R.id.current_program_title);
        TextView txtLive = view.findViewById(R.id.txtProgramState);
        ImageView btnPlay = view.findViewById(R.id.btnPlay);

        currentProgramTitle.setText(mChannel.getItemAt(position).getTitle());
        currentProgramTime.setText(mChannel.getItemAt(position).getStartHHMM());

        if (mChannel.getItemAt(position).isInDVR(mChannel.getDvrHours())) {
            btnPlay.setVisibility(View.VISIBLE);
        } else {
            btnPlay.setVisibility(View.INVISIBLE);
        }

        // Compared by ID, not by reference; the null check covers a channel with no current
        // programme.
        if (mChannel.getCurentProgram() != null && mChannel.getCurentProgram().getID() == mChannel.getItemAt(position).getID()) {
            txtLive.setText(R.string.txt_live);
        } else {
            txtLive.setText("");
        }
        return view;
    }
}
