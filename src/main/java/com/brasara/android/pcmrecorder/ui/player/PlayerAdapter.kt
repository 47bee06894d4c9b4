/*
 * Binds the recordings held by a PCMPlayerItemManager to list rows and forwards row taps to one
 * registered listener. The manager supplies both the row count and each row's item, so the two
 * must stay in step. The views for each row come from PlayerViewHolder. Taps do nothing until
 * setOnClickCellListener has been called.
 */
package com.brasara.android.pcmrecorder.ui.player

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brasara.android.pcmrecorder.PCM
import com.brasara.android.pcmrecorder.PCMPlayerItem
import com.brasara.android.pcmrecorder.PCMPlayerItemManager
import com.brasara.android.pcmrecorder.R

class PlayerAdapter(private val playerItemManager: PCMPlayerItemManager): RecyclerView.Adapter<PlayerViewHolder>() {

    interface OnClickPCMPlaylistCellListener {
        fun onClickPCMPlaylistCell(position: Int)
        fun onClickPCMPlaylistCellAccessory(position: Int)
    }

    private var callback: OnClickPCMPlaylistCellListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlayerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.player_adapter, parent, false)
        return PlayerViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlayerViewHolder, position: Int) {
        var item: PCMPlayerItem?

        try {
            // If the manager's list shrank after the count was read, the row is left unbound and
            // keeps whatever text and click listeners its recycled holder last had.
            item = playerItemManager.getItem(position)
        }catch (e: IndexOutOfBoundsException){
            return
        }

        if (item != null) {
            holder.titleView.text = item.name
            holder.timeView.text = item.timeString
            holder.createdView.text = item.createdString
            holder.sizeView.text = item.sizeString
            holder.qualityView.text = item.quality


            // Both branches set every colour, because holders are recycled and would otherwise
            // keep the previous row's colours.
            if(item.isPlaying){
                holder.timeView.setTextColor(Color.WHITE)
                holder.createdView.setTextColor(Color.WHITE)
                holder.qualityView.setTextColor(Color.WHITE)
                holder.sizeView.setTextColor(Color.WHITE)
            }else{
                val itemColor = Color.parseColor("#9fa7ac")
                holder.timeView.setTextColor(itemColor)
                holder.createdView.setTextColor(itemColor)
                holder.qualityView.setTextColor(itemColor)
                holder.sizeView.setTextColor(itemColor)
            }

            // INVISIBLE rather than GONE keeps the icon's space in the layout whether or not the
            // item was saved to the SD card.
            if(item.saveMode == PCM.SETTINGS.SAVE_MODE_SD_CARD) {
                holder.imageViewSD.visibility = View.VISIBLE
            }else{
                holder.imageViewSD.visibility = View.INVISIBLE
            }

            holder.cell.isSelected = item.isPlaying
        }

        // The position used here is the one captured at bind time. Any IllegalStateException
        // thrown by the listener is swallowed.
        holder.cell.setOnClickListener {
            try {
                callback?.onClickPCMPlaylistCell(position)
            } catch (e: IllegalStateException){

            }
        }

        holder.buttonAccessoryMenu.setOnClickListener {
            try {
                callback?.onClickPCMPlaylistCellAccessory(position)
            } catch (e: IllegalStateException){

            }
        }
    }

    override fun getItemCount(): Int = playerItemManager.count()

    fun setOnClickCellListener(listener: OnClickPCMPlaylistCellListener)
    {
        callback = listener
    }
}
