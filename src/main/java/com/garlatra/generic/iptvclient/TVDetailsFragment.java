/*
 * Shows one EPG program of a channel: channel name and logo, date, start and end times, title,
 * description, poster and a progress value, plus a play button when the program lies within the
 * channel's DVR window. newInstance stores the channel and program IDs as arguments, onCreate
 * reads them, and onCreateView looks both up in the shared channels adapter and fills the layout
 * through populateView. The host activity must implement OnFragmentInteractionListener, and the
 * play button passes the channel and program to its onPlayClicked.
 */
package com.garlatra.generic.iptvclient;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TVDetailsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TVDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TVDetailsFragment extends Fragment implements View.OnClickListener {
    private static final String TAG="IPTVClient/TVDetails";
    private int mChannelID;
    private int mEPGID;
    private View mView;
    /**
     * Always this fragment; used as the play button's click listener.
     */
    private TVDetailsFragment mInstance;
    private OnFragmentInteractionListener mListener;
    /**
     * Set only in onCreateView when both IDs are positive; otherwise mChannel and mEPG stay null.
     */
    private ChannelItem mChannel;
    private EPGItem mEPG;

    public TVDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param channelID ID of the channel
     * @param EPGID ID of the EPG program
     * @return A new instance of fragment TVDetailsFragment.
     */
    public static TVDetailsFragment newInstance(int channelID, int EPGID) {
        TVDetailsFragment fragment=new TVDetailsFragment();
        // Arguments survive the system recreating the fragment, which plain fields would not.
        Bundle args=new Bundle();
        args.putInt(StaticDataHolder.CHANNEL_ID, channelID);
        args.putInt(StaticDataHolder.EPG_ID, EPGID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment has no activity before it is attached, so the holder is set up here
        StaticDataHolder.getInstance(getActivity().getApplicationContext());

        mInstance=this;

        // Missing IDs stay 0, which fails the positive check in onCreateView, so the layout is
        // shown unfilled.
        if (getArguments()!=null) {
            mChannelID=getArguments().getInt(StaticDataHolder.CHANNEL_ID);
            mEPGID=getArguments().getInt(StaticDataHolder.EPG_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView=inflater.inflate(R.layout.fragment_tv_detail, container, false);

        if (mChannelID>0 && mEPGID>0) {
            // Results are used without null checks, so both IDs must refer to items already in the
            // adapter.
            mChannel=StaticDataHolder.getChannelsAdapter().getChannelByID(mChannelID);
            mEPG=mChannel.getItemByID(mEPGID);

            mView=populateView(mView, mChannelID, mEPGID);
            ImageView btnPlay=mView.findViewById(R.id.btnPlay);

            // The button is shown and wired only for programs inside the channel's DVR hours; GONE
            // also frees its space.
            if (mEPG.isInDVR(mChannel.getDvrHours())) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setOnClickListener(mInstance);
            } else {
                btnPlay.setVisibility(View.GONE);
            }
        }

        return mView;
    }

    /**
     * Static, so any view with the same child IDs can be filled; it looks the channel and program
     * up again and returns the view it was given.
     */
    public static View populateView(View view, int channelID, int EPGID) {
        if (channelID>0 && EPGID>0) {
            ChannelItem channel = StaticDataHolder.getChannelsAdapter().getChannelByID(channelID);
            EPGItem EPG = channel.getItemByID(EPGID);

            Log.d(TAG, "Description: " + EPG.getDescription() + "; poster: " + EPG.getMainPosterURL());

            ProgressBar progress=view.findViewById(R.id.progress);
            TextView txtChannelName=view.findViewById(R.id.txtChannelName);
            TextView txtDate=view.findViewById(R.id.txtDate);
            TextView txtTimeBegin=view.findViewById(R.id.txtTimeBegin);
            TextView txtProgress=view.findViewById(R.id.txtTimeProgress);
            TextView txtTimeEnd=view.findViewById(R.id.txtTimeEnd);
            TextView txtTitle=view.findViewById(R.id.txtTitle);
            TextView txtDesc=view.findViewById(R.id.txtDesc);

            // For the channel's current program the live percentage is shown; otherwise 100 if the
            // program's stop time has passed and 0 if not. A program that ended yesterday shows
            // 100, and a current program at 40 percent shows "40".
            if (channel.getCurentProgram()!=null && channel.getCurentProgram().getID()==EPG.getID()) {
                progress.setProgress(channel.getCurrentProgramPercentage());
                txtProgress.setText(String.valueOf(channel.getCurrentProgramPercentage()));
            } else {
                if (EPG.getStop().before(new Date())) {
                    progress.setProgress(100);
                    txtProgress.setText("100");
                } else {
                    progress.setProgress(0);
                    txtProgress.setText("0");
                }
            }

            txtChannelName.setText(channel.getTitle());
            txtDate.setText(EPG.getStartDay());
            txtTimeBegin.setText(EPG.getStartHHMM());
            txtTimeEnd.setText(EPG.getStopHHMM());
            txtTitle.setText(EPG.getTitle());
            txtDesc.setText(EPG.getDescription());

            NetworkImageView channelLogo=view.findViewById(R.id.channelLogo);
            // Uses the holder's shared ImageLoader, so logos come from its 300-entry memory cache
            // when present.
            channelLogo.setImageUrl(channel.getLogoURL(), StaticDataHolder.getInstance(view.getContext()).getImageLoader());

            NetworkImageView image=view.findViewById(R.id.image);
            // The poster is set and shown only for a non-empty URL; otherwise the layout's own
            // visibility stays.
            if (!EPG.getMainPosterURL().isEmpty()) {
                image.setImageUrl(EPG.getMainPosterURL(), StaticDataHolder.getInstance(view.getContext()).getImageLoader());
                image.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        // Restores the channel title each time the fragment resumes; the host must be an
        // AppCompatActivity with a support action bar.
        if (mChannel!=null) ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mChannel.getTitle());
        super.onResume();
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        try {
            mListener = (OnFragmentInteractionListener) ctx;
        } catch (ClassCastException e) {
            throw new ClassCastException(ctx.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the detached activity is not kept alive by this fragment.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Reached only from the play button, which is wired only when both items were loaded.
        mListener.onPlayClicked(mChannel, mEPG);
    }

    public interface OnFragmentInteractionListener {
        void onPlayClicked(ChannelItem channel, EPGItem EPG);
    }
}
