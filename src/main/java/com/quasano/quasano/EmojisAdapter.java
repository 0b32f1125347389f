/*
 * Gives a grid one ImageView per drawable in the emojis array, so the count and each position's
 * picture come straight from that array. Item ids equal positions, and getView reuses a recycled
 * view when the grid passes one in.
 */
package com.quasano.quasano;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid of the 21 emojis. Position i is emoji id i, which the game draws as e(i+1).
 */
public class EmojisAdapter extends BaseAdapter
{
    private Context context;
    /**
     * Order matters: index i holds drawable e(i+1), so position 0 shows e1 and position 20 shows
     * e21.
     */
    private int[] emojis = {
            R.drawable.e1, R.drawable.e2, R.drawable.e3, R.drawable.e4, R.drawable.e5, R.drawable.e6, R.drawable.e7,
            R.drawable.e8, R.drawable.e9, R.drawable.e10, R.drawable.e11, R.drawable.e12, R.drawable.e13, R.drawable.e14,
            R.drawable.e15, R.drawable.e16, R.drawable.e17, R.drawable.e18, R.drawable.e19, R.drawable.e20, R.drawable.e21
    };

    EmojisAdapter(Context c)
    {
        context = c;
    }

    @Override
    public int getCount()
    {
        return emojis.length;
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The cast holds because this adapter only ever hands back ImageViews; a reused view gets
        // its image and bounds setting set again below.
        ImageView imageView = convertView == null ? new ImageView(context) : (ImageView) convertView;
        imageView.setImageResource(emojis[position]);
        imageView.setAdjustViewBounds(true);
        return imageView;
    }
}
