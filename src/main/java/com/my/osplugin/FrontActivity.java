/*
 * Shows a theme plugin's front screen: a pager of preview images, a button that opens or installs
 * a main keyboard app, and a hint shown while that app is absent. onCreate starts an
 * OnlineConfigTask, which calls back onFetchOnlineConfig with JSON. The callback saves the values
 * to preferences through Utils and then refreshes the UI. The getMainApp* getters read those saved
 * values and fall back to string resources, so the UI works before any config arrives.
 * findMainAction decides whether the main app is present by resolving its action intent.
 */
package com.my.osplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvilin.keyboard.plugin.theme.oste.R;
import com.my.osplugin.idx.NNIdx;
import com.my.osplugin.network.OnlineConfigTask;
import com.my.osplugin.network.OnlineConfigTaskListener;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FrontActivity extends Activity implements OnlineConfigTaskListener {

    public static final String CFG_next_interval = "next_interval";
    static final String CFG_main_name = "main_name";
    static final String CFG_main_pack = "main_pack";
    static final String CFG_main_action = "main_action";

    public static final String KEY_LAST_UPD_TIME = "KEY_LAST_UPD_TIME";
    /**
     * 24 * 60 * 60 = 86400, one day if read as seconds.
     */
    public static final int DEF_UPDATE_NEXT_INTERVAL = 24 * 60 * 60;

    public static final String EXTRA_PACKAGE = "EXTRA_PACKAGE";

    @Override
	public Context getContext() {
		return this;
	}
	ViewPager mViewPager;

	@Override
	public void onFetchOnlineConfig(String result) {
		try {
			JSONObject j = new JSONObject(result);
			// Each key absent or null in the JSON keeps its previously stored value, or the
			// default if nothing was stored.
			getAndSaveKey(this, j, CFG_next_interval, DEF_UPDATE_NEXT_INTERVAL);

			// 获取并存储 主程序 内容
			getAndSaveKey(this, j, CFG_main_name, getString(R.string.kb_app_name));
			getAndSaveKey(this, j, CFG_main_pack, getString(R.string.kb_app_pack));
			getAndSaveKey(this, j, CFG_main_action, getString(R.string.kb_app_action));

			// Stores wall-clock milliseconds of this successful parse. Unparseable JSON skips it,
			// because the catch leaves everything unchanged.
			Utils.putAndCommitKey(this, KEY_LAST_UPD_TIME, System.currentTimeMillis());

			// updateUI touches views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateUI();
				}
			});

		} catch (JSONException e) {
		}
	}

	String getMainAppPack() {
		return Utils.getByKey(this, CFG_main_pack, getString(R.string.kb_app_pack));
	}

	String getMainAppAction() {
		return Utils.getByKey(this, CFG_main_action, getString(R.string.kb_app_action));
	}

	String getMainAppName() {
		return Utils.getByKey(this, CFG_main_name, getString(R.string.kb_app_name));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fetchConfig();
		MobclickAgent.setCheckDevice(false);
		MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, getString(R.string.UMENG_APPKEY),
				getPackageName()));
		setContentView(R.layout.activity_front);

		mViewPager = findViewById(R.id.previewvp);

		mViewPager.setAdapter(new PagerAdapter() {
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getCount() {
				return P_COUNT;
			}

			public Object instantiateItem(ViewGroup container, final int position) {
				ImageView view = new ImageView(getApplicationContext());
				// Position 2 gives np_01 + 2, so the P_COUNT preview drawables must have
				// consecutive ids in pager order.
				int id = R.drawable.np_01 + position;
				view.setImageResource(id);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				container.addView(view);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), Page.class);
						// Page receives the tapped preview's zero-based index.
						intent.putExtra("NN_IDX", position);

						startActivity(intent);
					}
				});

				return view;
			}

			public void destroyItem(ViewGroup container, int position, Object object) {
				if (object instanceof View)
					container.removeView((View) object);
			}
		});

		NNIdx indicator = findViewById(R.id.dot);
		indicator.setViewPager(mViewPager);

		// Assigned before updateUI. Until then, updateUI does nothing, which covers a config
		// callback arriving before the layout exists.
		mDownloadTextview = findViewById(R.id.download_textview);

		updateUI();

		TextView appBtn = findViewById(R.id.app_btn);

		appBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findMainAction(true);
			}
		});

		findViewById(R.id.phone_white).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mViewPager.setCurrentItem(0, true);
			}
		});
	}

	public static final int P_COUNT = 4;

	TextView mDownloadTextview;

	void updateUI() {
		if (null != mDownloadTextview) {
			final TextView appBtn = findViewById(R.id.app_btn);

			mDownloadTextview.setText(getString(R.string.downtips, getMainAppName()));
			// Passing false only counts matching activities, without launching anything or opening
			// the market.
			if (findMainAction(false) > 0) {
				mDownloadTextview.setVisibility(View.GONE);
				appBtn.setText(R.string.enable);
			} else {
				mDownloadTextview.setVisibility(View.VISIBLE);
				appBtn.setText(R.string.downbtn);
			}

			final View topGroup = findViewById(R.id.main_top);
			final View buttonGroup = findViewById(R.id.main_bottom);
			// Global visible rects are read inside this callback rather than immediately, as they
			// depend on laid-out positions.
			ViewUtils.doOnPreDraw(buttonGroup, true, new Runnable() {
				@Override
				public void run() {
					Rect topRect = new Rect();
					topGroup.getGlobalVisibleRect(topRect);

					Rect bottomRect = new Rect();
					buttonGroup.getGlobalVisibleRect(bottomRect);
					int bottomTop = bottomRect.top;
					// If the top group's bottom is at 900 and the button group's top is at 850,
					// the top group slides up by 50 over 800 ms, removing the overlap.
					if (topRect.bottom > bottomTop) {
						topGroup.animate().translationYBy(bottomTop - topRect.bottom).setDuration(800);
					}
				}
			});
		}
	}

	private void fetchConfig() {
		OnlineConfigTask onlineTask = new OnlineConfigTask(this);
		onlineTask.iniConfig();
	}

	/**
	 * Returns how many activities resolve the main app's action, for example 0 when it is not
	 * installed. With push true, it also launches the first case's match or opens the market page
	 * for the main app's package. If no market intent is available, it shows an error toast
	 * instead.
	 */
	public int findMainAction(boolean push) {
		int ret = 0;
		Intent intent = new Intent(getMainAppAction());
		// Tells the main app which plugin package launched it.
		intent.putExtra(EXTRA_PACKAGE, getPackageName());
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, 0);
		if (apps != null && apps.size() == 0) {
			if (push && !TextUtils.isEmpty(getPackageName())) {
				Intent it = Utils.openAppInMarket(this, getMainAppPack());
				if (null != it) {
					startActivity(it);
				} else {
					Toast.makeText(getApplicationContext(), R.string.error, Toast.LENGTH_LONG).show();
				}
			}

		} else {
			if (push) {
				startActivity(intent);
			}
			ret = apps.size();
		}

		return ret;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking needs matching onResume and onPause calls.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

    /**
     * Falls back to def when the key is missing, holds JSON null, or cannot be read as an int.
     */
    public static int getValue(JSONObject json, String key, int def) {
        int ret = def;
        if (json.has(key) && !json.isNull(key)) {
            try {
                ret = json.getInt(key);
            } catch (JSONException e) {
            }
        }
        return ret;
    }

    public static String getValue(JSONObject json, String key, String def) {
        String ret = def;
        if (json.has(key) && !json.isNull(key)) {
            try {

                ret = json.getString(key);

            } catch (JSONException e) {
            }
        }
        return ret;
    }

    static String getAndSaveKey(Context context, JSONObject jObject, String key, String def) {
        // Precedence is JSON value, then stored value, then def. For example, if the JSON lacks
        // main_name and "X" is stored, "X" is kept and written back. The winner is always
        // re-committed.
        String v = getValue(jObject, key, Utils.getByKey(context, key, def));
        Utils.putAndCommitKey(context, key, v);
        return v;
    }

	static int getAndSaveKey(Context context, JSONObject jObject, String key, int def) {
		int v = getValue(jObject, key, Utils.getByKey(context, key, def));
		Utils.putAndCommitKey(context, key, v);
		return v;
	}

}
