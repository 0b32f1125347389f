/*
 * Feeds a JSONArray of friend objects (username, phone) into an Android list, one row per friend.
 * Single mode uses friend_row with no checkbox; otherwise friend2_row shows a checkbox whose state
 * comes from the parallel checks list. Each row shows the name, an avatar loaded by phone number,
 * and an online dot when that phone appears in onlineFriends.
 */
package com.quasano.quasano;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FriendsAdapter extends BaseAdapter
{
    public JSONArray friends;
    public ArrayList<Boolean> checks;
    private Context context;
    private boolean singleMode;
    private JSONArray onlineFriends;

    /**
     * Leaves checks null, so this constructor fits single mode only; getView reads checks whenever
     * singleMode is false.
     */
    FriendsAdapter(Context c, JSONArray data, boolean single, JSONArray online)
    {
        context = c;
        friends = data;
        singleMode = single;
        onlineFriends = online;
    }

    /**
     * checks must hold an entry for every friend index, since getView reads checks.get(position)
     * for each row.
     */
    FriendsAdapter(Context c, JSONArray data, ArrayList<Boolean> checked, boolean single, JSONArray online)
    {
        context = c;
        friends = data;
        checks = checked;
        singleMode = single;
        onlineFriends = online;
    }

    @Override
    public int getCount()
    {
        return friends.length();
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

    static class ViewHolder
    {
        TextView friendName;
        ImageView friendAvatar;
        CheckBox friendCheck;
        ImageView friendOnline;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            // The layout is fixed per adapter, so recycled views always carry the holder fields
            // that match singleMode.
            convertView = ((Activity)context).getLayoutInflater().inflate(singleMode ? R.layout.friend_row : R.layout.friend2_row, parent, false);

            holder = new ViewHolder();
            holder.friendName = convertView.findViewById(R.id.friendName);
            holder.friendAvatar = convertView.findViewById(R.id.friendAvatar);
            holder.friendOnline = convertView.findViewById(R.id.friendOnline);

            if (!singleMode)
            {
                holder.friendCheck = convertView.findViewById(R.id.friendCheck);
            }

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        try
        {
            holder.friendName.setText(friends.getJSONObject(position).getString("username"));
            // The avatar address is Helper.serverHome plus userdata/u, the phone and .jpg; Picasso
            // loads it asynchronously into the image view.
            Picasso.get().load(Helper.serverHome + "userdata/u" + friends.getJSONObject(position).getString("phone") + ".jpg").into(holder.friendAvatar);

            if (!singleMode)
            {
                holder.friendCheck.setChecked(checks.get(position));
            }

            boolean foundOnlineFriend = false;

            // This is a linear scan per row, and entries must be strings equal to the phone, since
            // equals on a number never matches a String.
            for (int i = 0; i < onlineFriends.length(); i++)
            {
                if (onlineFriends.get(i).equals(friends.getJSONObject(position).getString("phone")))
                {
                    foundOnlineFriend = true;
                    holder.friendOnline.setVisibility(View.VISIBLE);
                    break;
                }
            }

            if (!foundOnlineFriend)
            {
                // Visibility is set in both cases because a recycled row keeps the dot state of
                // the friend it last showed.
                holder.friendOnline.setVisibility(View.GONE);
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the rest of the row is skipped, so a recycled view may keep the
            // previous friend's content.
            e.printStackTrace();
        }

        return convertView;
    }
}
