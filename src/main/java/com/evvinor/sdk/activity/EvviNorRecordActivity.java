/*
 * Shows a paged list of click records and a summary of commission, click and activation counts for
 * the user name stored in shared preferences. When the network check passes, onCreate starts one
 * record-page request and one summary request; otherwise it only shows a toast. Each successful
 * record response appends its rows to historyList and moves offset forward by 10. Scrolling until
 * the footer row is visible and then stopping shows the footer, and a second later the main-thread
 * handler starts the next page request. Every layout and view id is resolved by name through
 * getIdentifier with the package name.
 */
package com.evvinor.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinor.sdk.R;
import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.bean.RecordBean;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.NetUtil;
import com.evvinor.sdk.util.SharedPref;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EvviNorRecordActivity extends Activity implements AbsListView.OnScrollListener {

	private Button btnLeft;
	private Button btnRight;
	private TextView tvTittle;
	private TextView tvLoadMsg;
	private ListView lvRecord;
	private TextView tvUserName;
	private ProgressBar progressBar;
	private TextView tvCommission;
	private TextView tvClickCount;
	private TextView tvUseCount;
	private View progress;
	/**
	 * Only grows: pages are appended and nothing is removed, and the adapter reads this same list.
	 */
	List<RecordBean> historyList = new ArrayList<RecordBean>();
	LvRecordAdapter lvRecordAdapter;
	private int lastItem;
	/**
	 * Number of data rows after the last successful load, not counting the footer.
	 */
	private int count;
	/**
	 * Paging offset sent with each record request.
	 */
	private int offset = 0;
	/**
	 * First visible row saved before a page load and restored once the new page is shown.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("bangqu_record_layout", "layout", getPackageName()));
		// Must run before addFooterView below, because moreView is inflated here.
		findView();
		// There is no retry: without a network, neither request is started.
		if (NetUtil.checkNet(EvviNorRecordActivity.this)) {
			new LoadRecordTask().execute();
			new LoadStatisticsTask().execute();
		} else {
			Toast.makeText(EvviNorRecordActivity.this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
		lvRecord.addFooterView(moreView);// 设置列表底部视图
		lvRecord.setOnScrollListener(this);
	}

	private void findView() {
		btnLeft = (Button) findViewById(getResources().getIdentifier("bangqu_btnLeft", "id", getPackageName()));
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRight = (Button) findViewById(getResources().getIdentifier("bangqu_btnRight", "id", getPackageName()));
		tvTittle = (TextView) findViewById(getResources().getIdentifier("bangqu_tvTittle", "id", getPackageName()));
		lvRecord = (ListView) findViewById(getResources().getIdentifier("bangqu_lvRecord", "id", getPackageName()));
		tvUserName = (TextView) findViewById(getResources().getIdentifier("bangqu_tvUserName", "id", getPackageName()));
		tvUserName.setText(SharedPref.getuserName(EvviNorRecordActivity.this));
		progress = findViewById(getResources().getIdentifier("bangqu_progress", "id", getPackageName()));
		tvLoadMsg = (TextView) progress.findViewById(getResources().getIdentifier("bangqu_tvLoadMsg", "id",
				getPackageName()));
		progressBar = (ProgressBar) progress.findViewById(getResources().getIdentifier("bangqu_progress_bar", "id",
				getPackageName()));
		tvCommission = (TextView) findViewById(getResources()
				.getIdentifier("bangqu_tvCommission", "id", getPackageName()));
		tvClickCount = (TextView) findViewById(getResources().getIdentifier("bangqu_tvClickCount", "id",
				getPackageName()));
		tvUseCount = (TextView) findViewById(getResources().getIdentifier("bangqu_tvUseCount", "id", getPackageName()));
		moreView = getLayoutInflater().inflate(
				getResources().getIdentifier("bangqu_load_more", "layout", getPackageName()), null);

	}

	/**
	 * Footer row inflated in findView, shown while the next page is pending.
	 */
	private View moreView;

	class LoadRecordTask extends AsyncTask<Void, Void, JSONObject> {

		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("username", SharedPref
						.getuserName(EvviNorRecordActivity.this)));
				parameters.add(new PostParameter("appKey", SharedPref
						.getAppKey(EvviNorRecordActivity.this)));
				parameters.add(new PostParameter("appSecret", SharedPref
						.getAppSecret(EvviNorRecordActivity.this)));
				// The page size of 10 matches the step offset takes after each successful load.
				parameters.add(new PostParameter("max",10));
				// offset is read on the background thread, when the request is built.
				parameters.add(new PostParameter("offset",offset));
				return new BusinessHelper().generate("click", "app", parameters);
			} catch (SystemException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// A status equal to Constants.SUCCESS (1) is the only case that reads the
					// clicks array.
					if (result.getInt("status") == Constants.SUCCESS) {
						List<RecordBean> recordList = RecordBean
								.constructList(result.getJSONArray("clicks"));
						Log.i("recordlist****",""+recordList);
						// For example, the first request sends offset 0 and the next sends offset
						// 10.
						offset+=10;
						// Each load adds the newest page below the rows already shown.
						historyList.addAll(recordList);
						// The adapter is created once and keeps a reference to historyList, so
						// adding to that same list is enough to show new rows.
						if (lvRecordAdapter == null) {
							lvRecordAdapter = new LvRecordAdapter(
									EvviNorRecordActivity.this, historyList);
						}
						// Setting the adapter again returns the list to its top, so setSelection
						// restores the row saved in onScrollStateChanged.
						lvRecord.setAdapter(lvRecordAdapter);
						lvRecord.setSelection(position);
						// getCount is the list size only, so the footer sits at index count, which
						// onScrollStateChanged compares against.
						count = lvRecordAdapter.getCount();
						// Hides the initial loading view once any page has loaded.
						progress.setVisibility(View.GONE);
					} else {
						// On a non-success status, the loading view stays with its message and
						// only the spinner is hidden.
						tvLoadMsg.setText("暂时没有数据！");
						progressBar.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
				} catch (SystemException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class LoadStatisticsTask extends AsyncTask<Void, Void, JSONObject> {

		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... arg0) {
			try {
				List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("username", SharedPref
						.getuserName(EvviNorRecordActivity.this)));
				parameters.add(new PostParameter("appKey", SharedPref
						.getAppKey(EvviNorRecordActivity.this)));
				parameters.add(new PostParameter("appSecret", SharedPref
						.getAppSecret(EvviNorRecordActivity.this)));
				return new BusinessHelper().generate("summary", "app", parameters);
			} catch (SystemException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (result.getInt("status") == Constants.SUCCESS) {
						// The price, click and activate fields of the summary object fill the
						// three counters, each with a unit appended.
						tvCommission.setText(result.getJSONObject("summary").getString("price") + "元");
						tvClickCount.setText(result.getJSONObject("summary").getString("click") + "次");
						tvUseCount.setText(result.getJSONObject("summary").getString("activate") + "次");
					} else {
						// A non-success status shows the server's msg field as a toast.
						Toast.makeText(EvviNorRecordActivity.this, result.getString("msg"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Binds RecordBean rows to list items and keeps the list it is given rather than a copy.
	 */
	public class LvRecordAdapter extends BaseAdapter {

		private List<RecordBean> recordList;
		private Context mContext;

		public LvRecordAdapter(Context context, List<RecordBean> recordList) {
			mContext = context;
			this.recordList = recordList;
		}

		@Override
		public int getCount() {
			return recordList.size();
		}

		@Override
		public Object getItem(int pos) {
			return recordList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The row position serves as the id.
			return pos;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Recycled rows reuse the ViewHolder stored in their tag, so the id lookups run once
			// per inflated row.
			if (v == null) {
				v = LayoutInflater.from(mContext).inflate(
						getResources().getIdentifier("bangqu_lv_record_items", "layout", getPackageName()), null);
				viewHolder = new ViewHolder();
				viewHolder.mobileName = (TextView) v.findViewById(getResources().getIdentifier("bangqu_mobileName",
						"id", getPackageName()));
				viewHolder.clickTime = (TextView) v.findViewById(getResources().getIdentifier("bangqu_clickTime", "id",
						getPackageName()));
				viewHolder.useTime = (TextView) v.findViewById(getResources().getIdentifier("bangqu_useTime", "id",
						getPackageName()));
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			RecordBean recordBean = recordList.get(pos);
			// Only the text before the first "/" is kept, with every "Build" removed; for example
			// "Foo Build/XYZ" becomes "Foo ". A null model shows as "null".
			String[] temp = String.valueOf(recordBean.getModel()).split("/");
			String name = temp[0];
			name = name.replaceAll("Build", "");
			viewHolder.mobileName.setText(name);
			viewHolder.clickTime.setText(String.valueOf(recordBean.getAddTime()));
			// A record with no activation time shows a fixed not-activated label.
			if (recordBean.getActivateTime() == null) {
				viewHolder.useTime.setText("未激活");
			} else {
				viewHolder.useTime.setText(String.valueOf(recordBean.getActivateTime()));
			}
			return v;
		}

		class ViewHolder {
			TextView mobileName;
			TextView clickTime;
			TextView useTime;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Index of the last visible row, which can be the footer.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 rows loaded, the footer is at index 10; if first=3 and visible=8, lastItem is
		// 10, equal to count, so an idle stop loads more.
		if (lastItem == count && scrollState == SCROLL_STATE_IDLE) {
			position = lvRecord.getFirstVisiblePosition();
			moreView.setVisibility(View.VISIBLE);
			// Dropping any pending message means repeated idle stops within the second schedule
			// only one load.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	/**
	 * Created on the main thread, so message 0 is handled there, a second after the footer shows, and
	 * starts loading the next page.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				new LoadRecordTask().execute();
				// Runs before the new task returns, so new rows appear when onPostExecute adds
				// them and sets the adapter.
				lvRecordAdapter.notifyDataSetChanged();
				moreView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}

	};

}
