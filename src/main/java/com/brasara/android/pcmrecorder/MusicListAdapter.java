/*
 * Builds each list row from a MusicItem, reusing recycled row views. It fills five text fields and
 * shows or hides the playing icon.
 */
package com.brasara.android.pcmrecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MusicListAdapter extends ArrayAdapter<MusicItem> {
	private LayoutInflater mLayoutInflater;

	/**
	 * getView below inflates R.layout.music_list itself rather than using textViewId.
	 */
	public MusicListAdapter(Context context, int textViewId, List<MusicItem> objects) {
		super(context, textViewId, objects);
		mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MusicItem item = getItem(position);
		// A non-null convertView is a recycled row, so inflation happens only for new rows;
		// attachToRoot is false because the ListView adds the row itself.
		if(null == convertView){
			convertView = mLayoutInflater.inflate(R.layout.music_list, parent, false);
		}
		TextView titleTextView = convertView.findViewById(R.id.list_music_title);
		TextView timeTextView = convertView.findViewById(R.id.list_music_time);
		TextView sizeTextView = convertView.findViewById(R.id.list_music_size);
		TextView sampleTextView = convertView.findViewById(R.id.list_music_sample);
		TextView calTextView = convertView.findViewById(R.id.list_music_cal);
		
		// Prefixing with "" turns a null field into the text "null" instead of throwing.
		titleTextView.setText(""+item.title);
		timeTextView.setText(""+item.time);
		calTextView.setText(""+item.cal);
		sampleTextView.setText(""+item.samples);
		sizeTextView.setText(""+item.size);
		
		// Both branches set the visibility because a recycled row may still carry the icon state
		// of its previous item, and INVISIBLE keeps the icon's space in the layout.
		if(item.isPlaying){
			ImageView listPlayingImage = convertView.findViewById(R.id.list_palying);
			listPlayingImage.setVisibility(View.VISIBLE);
		}else{
			ImageView listPlayingImage = convertView.findViewById(R.id.list_palying);
			listPlayingImage.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
