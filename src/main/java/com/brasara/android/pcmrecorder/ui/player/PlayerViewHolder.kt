/*
 * Looks up each view of a player_adapter row once, when the holder is created, so PlayerAdapter
 * can fill in the title, details, SD icon and accessory button without searching the layout on
 * every bind. Each lookup must find a view of the declared type, or construction of the holder
 * throws.
 */
package com.brasara.android.pcmrecorder.ui.player

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.brasara.android.pcmrecorder.R

class PlayerViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    var cell: LinearLayout = itemView.findViewById(R.id.player_adapter_cell)
    var titleView: AppCompatTextView = itemView.findViewById(R.id.player_adapter_title)
    var createdView: AppCompatTextView = itemView.findViewById(R.id.player_adapter_created)
    var qualityView: AppCompatTextView = itemView.findViewById(R.id.player_adapter_quality)
    var timeView: AppCompatTextView = itemView.findViewById(R.id.player_adapter_time)
    var sizeView: AppCompatTextView = itemView.findViewById(R.id.player_adapter_size)
    var buttonAccessoryMenu: AppCompatImageButton = itemView.findViewById(R.id.player_adapter_button_accessory)
    var imageViewSD: AppCompatImageView = itemView.findViewById(R.id.player_adapter_sd)
}
