/*
 * Feeds a list or grid with one text cell for each code point in Emoji.emojiCode. getItem returns
 * the raw code point, and item ids are the positions.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.util.Emoji;

public class EmojiAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private float density;

    public EmojiAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        density = context.getResources().getDisplayMetrics().density;
    }

    public int getCount() {
        return Emoji.emojiCode.length;
    }

    public Integer getItem(int position) {
        return Emoji.emojiCode[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The inflated root is cast to TextView below, so rowemojilayout's root view must be a
            // TextView.
            convertView = mInflater.inflate(R.layout.rowemojilayout, null);
        }

        if (position < Emoji.emojiCode.length) {
            // Character.toChars gives two chars (a surrogate pair) for code points above U+FFFF,
            // and one char otherwise.
            int emoji = Emoji.emojiCode[position];
            ((TextView) convertView).setText(new String(Character.toChars(emoji)));
            ((TextView) convertView).setTextSize(12.0f * density);
        }

        return convertView;
    }

}
