/*
 * Shows one channel's programme guide, chosen by the ID passed to newInstance, and forwards a
 * tapped programme to the hosting activity. When the view is created, the channel is looked up
 * through StaticDataHolder's channel adapter and its own EPG list adapter fills the list, so the
 * list reflects that shared channel data. On resume the action bar takes the channel title. The
 * host must implement OnFragmentInteractionListener or attaching fails.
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
import android.widget.AbsListView;
import android.widget.AdapterView;

/**
 * EPG List
 */
public class ChannelEPGListFragment extends Fragment implements AdapterView.OnItemClickListener  {
    private static final String TAG = "IPTV/EPGListFragment";

    private static final String ARG_CHANNEL_ID = "channel_id";
    private static final String ARG_TIMESTAMP = "timestamp";

    private OnFragmentInteractionListener mListener;
    private ChannelItem mChannel;

    private int mChannelID;
    private int mUTC;
    private AbsListView mListView;
    private ChannelEPGListAdapter mListAdapter;
    private View mView;
    /**
     * Kept so the list view can be given this fragment as its click listener.
     */
    private ChannelEPGListFragment mInstance;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChannelEPGListFragment.
     */
    public static ChannelEPGListFragment newInstance(int channelID, int timestamp) {
        // Values go through the arguments Bundle so the system can rebuild the fragment with the
        // same channel and timestamp.
        ChannelEPGListFragment fragment = new ChannelEPGListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CHANNEL_ID, channelID);
        args.putInt(ARG_TIMESTAMP, timestamp);
        fragment.setArguments(args);
        return fragment;
    }

    public ChannelEPGListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        if (getArguments() != null) {
            mChannelID = getArguments().getInt(ARG_CHANNEL_ID);
            mUTC =  getArguments().getInt(ARG_TIMESTAMP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_channel_epg_list, container, false);
        mListView = mView.findViewById(R.id.list);

        // The channel must already be loaded in StaticDataHolder's channel adapter, since its EPG
        // adapter is used straight away.
        mChannel = StaticDataHolder.getChannelsAdapter().getChannelByID(mChannelID);
        mListAdapter = mChannel.getEPGListAdapter();

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(mInstance);

        // scroll to current program
        EPGItem item = mChannel.getCurentProgram();
        // Without a current programme the list stays at the top.
        if (item == null){ return  mView;}
        int curPosition = mListAdapter.getProgramPositionByID(mChannel.getCurentProgram().getID());
        Log.d(TAG, "curPosition: " + curPosition);
        // Example: with the current programme at position 10, position 6 is selected, which leaves
        // four earlier programmes above it. Positions 0 to 4 need no scrolling.
        if (curPosition > 4) {
            mListView.setSelection(curPosition-4); // show 4 programs before current
        }

        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting here makes a host without the interface fail as soon as the fragment
            // attaches rather than on the first tap.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment no longer refers to the activity it has left.
        mListener = null;
    }

    @Override
    public void onResume() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mChannel.getTitle());

        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mView = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, mListAdapter.getProgramAt(position).getTitle());
        // Passes IDs rather than positions, so the host can find the programme in the channel's
        // EPG whatever the list order.
        mListener.onProgramSelected(mChannel.getID(), mListAdapter.getProgramAt(position).getID());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onProgramSelected(int channelID, int programID);
    }

}
