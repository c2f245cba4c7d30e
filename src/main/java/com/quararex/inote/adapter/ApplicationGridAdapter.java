/*
 * Backs a grid of eight fixed application shortcuts, each with a name, a drawable icon and a
 * redirect address. The entries live in one static list that is filled on first construction and
 * shared by every instance. getCount and getView read from that list directly instead of the
 * ArrayAdapter's own storage. A click opens the chosen entry's address, with the device user agent
 * appended, in whatever app handles the link.
 */
package com.quararex.inote.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.inote.R;
import com.quararex.inote.util.AppUtil;
import com.quararex.inote.util.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationGridAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {
	class AppHolder {
		ImageView appImageView;
		TextView titleTextView;
	}

	private LayoutInflater mInflater;

	/**
	 * Each map holds the keys name, icon (a drawable resource id) and address; because the list is
	 * static, it outlives any one adapter.
	 */
	private static final ArrayList<HashMap<String, Object>> applicationList = new ArrayList<HashMap<String, Object>>();

	public ApplicationGridAdapter(Context context) {
		// Resource 0 and no items go to the superclass because getView inflates its own layout and
		// getCount ignores the superclass data.
		super(context, 0);
		mInflater = LayoutInflater.from(context);
		initRes(context);
	}

	private void initRes(Context context) {
		// Fills the list only when it is empty, so later adapters reuse the entries instead of
		// adding duplicates.
		if (applicationList.size() <= 0) {
			// Each do/while(false) block runs once and only scopes its own appInfo map.
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "爱美味");
				appInfo.put("icon", R.drawable.meiwei);
				appInfo.put("address", "http://note.example/redirect?rettype=14");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "安卓市场");
				appInfo.put("icon", R.drawable.hiapk);
				appInfo.put("address", "http://note.example/redirect?rettype=13");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "安智市场");
				appInfo.put("icon", R.drawable.anzhi);
				appInfo.put("address", "http://note.example/redirect?rettype=10");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "N多市场");
				appInfo.put("icon", R.drawable.nduo);
				appInfo.put("address", "http://note.example/redirect?rettype=9");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "盛大输入法");
				appInfo.put("icon", R.drawable.sndainput);
				appInfo.put("address", "http://note.example/redirect?rettype=5");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "泡椒");
				appInfo.put("icon", R.drawable.paojiao);
				appInfo.put("address", "http://note.example/redirect?rettype=12");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "360手机卫士");
				appInfo.put("icon", R.drawable.safe360);
				appInfo.put("address", "http://note.example/redirect?rettype=7");
				applicationList.add(appInfo);
			} while (false);
			do {
				HashMap<String, Object> appInfo = new HashMap<String, Object>();
				appInfo.put("name", "360手机助手");
				appInfo.put("icon", R.drawable.web360);
				appInfo.put("address", "http://note.example/redirect?rettype=8");
				applicationList.add(appInfo);
			} while (false);

		}

	}

	@Override
	public int getCount() {
		return applicationList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder holder = null;
		// Recycled views carry their AppHolder in the tag, which avoids repeated findViewById
		// calls.
		if (convertView != null) {
			holder = (AppHolder) convertView.getTag();
		} else {
			convertView = mInflater.inflate(R.layout.application_item_layout, null);
			holder = new AppHolder();
			holder.appImageView = (ImageView) convertView.findViewById(R.id.appIcon);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.appTitle);
			convertView.setTag(holder);
		}
		final HashMap<String, Object> item = applicationList.get(position);
		holder.titleTextView.setText(String.valueOf(item.get("name")));
		int iconResId = (Integer) item.get("icon");

		Bitmap bm = null;
		try {
			// The icon is decoded on every bind; if decoding throws or yields null, nothing is
			// set, and a recycled view keeps the icon it showed before.
			bm = BitmapFactory.decodeResource(getContext().getResources(), iconResId);
			if (bm != null && !bm.isRecycled()) {
				holder.appImageView.setImageBitmap(bm);
			}
		} catch (OutOfMemoryError e) {
		} catch (Exception e) {
		}

		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The user agent is URL-encoded so its spaces and slashes do not break the query; if
		// encoding throws, the unencoded text is appended.
		String useragent = AppUtil.initUserAgent();
		if (!StringUtil.isEmpty(useragent)) {
			try {
				useragent = URLEncoder.encode(useragent, "UTF-8");
			} catch (Exception e) {
			}
		}
		// Each stored address already carries a query string, so the parameter is joined with &
		// rather than ?.
		String link = applicationList.get(position).get("address") + "&useragent=" + useragent;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// NEW_TASK is needed because the adapter's context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
	}

	/**
	 * Returns the adapter itself so callers can install it as the grid's click listener.
	 */
	public AdapterView.OnItemClickListener getOnItemClickListener() {
		return this;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Null observers are skipped because the base observable rejects null with an exception.
		if (observer != null) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
