/*
 * Lists the logged-in user's recent click records ten at a time and shows the summary totals for
 * commission, clicks and activations. onCreate starts LoadRecordTask and LoadStatisticsTask when
 * the network is up, and it registers the activity as the list's scroll listener. onScroll tracks
 * the index of the last visible row. When scrolling stops with the footer in view,
 * onScrollStateChanged shows the load_more footer and posts a delayed message to mHandler, which
 * starts the next page load. offset, historyList, lvRecordAdapter, count and position are shared
 * between the tasks, the scroll callbacks and the handler, all on the main thread.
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

/**
 * 最近点击的用户及总佣金，总点击数，总使用数
 */
public class RecordActivity extends Activity implements AbsListView.OnScrollListener{
	
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTittle;
	private ListView lvRecord;
	private TextView tvUserName;
	private View progress;
    private TextView tvLoadMsg;
    private ProgressBar progressBar;
    private TextView tvCommission;
    private TextView tvClickCount;
    private TextView tvUseCount;

	/**
	 * Requests a page of at most 10 clicks for the stored user, app key and secret, ordered by
	 * addTime newest first, starting at the current offset.
	 */
	class LoadRecordTask extends AsyncTask<Void, Void, JSONObject>{
		public LoadRecordTask(){
		}

 		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				final List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("username", SharedPref.getuserName(RecordActivity.this)));
				parameters.add(new PostParameter("appKey", SharedPref.getAppKey(RecordActivity.this)));
				parameters.add(new PostParameter("appSecret", SharedPref.getAppSecret(RecordActivity.this)));
				parameters.add(new PostParameter("query.order", "addTime"));
				parameters.add(new PostParameter("query.desc", "true"));
				parameters.add(new PostParameter("max", 10));
				// offset is read when the request is built and advanced only after a successful
				// response, so a failed page is requested again from the same offset.
				parameters.add(new PostParameter("offset", offset));
				return new BusinessHelper().generate("click", "app", parameters);
			} catch (SystemException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){
				try {
					if(result.getInt("status") == Constants.SUCCESS){
						// constructList can throw SystemException, which is caught below along
						// with JSON errors.
						List<RecordBean> list = RecordBean.constructList(result.getJSONArray("clicks"));
						Log.i("recordlist****", list + "");
						// The offset moves by 10 whatever the page size. For example, a first page
						// of 4 rows still makes the next request start at 10.
						offset += 10;
						// New rows are appended to the same list object that the adapter holds, so
						// the adapter sees them without copying.
						historyList.addAll(list);
						// The adapter is created only once. setAdapter is called again on every
						// page, which resets the scroll position, so setSelection then restores
						// the first visible row saved in onScrollStateChanged.
						if(lvRecordAdapter == null){
							lvRecordAdapter = new LvRecordAdapter(RecordActivity.this, historyList);
						}
						lvRecord.setAdapter(lvRecordAdapter);
						lvRecord.setSelection(position);
						// count holds the number of data rows only, not the footer, and is
						// compared with lastItem to detect the end of the list.
						count = lvRecordAdapter.getCount();
						progress.setVisibility(View.GONE);
					}else{
					    // On a non-success status the progress view stays visible with a message
					    // and only the spinner is hidden.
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

	
	/**
	 * Fetches the user's totals and shows price with the yuan unit and the click and activate
	 * counts with the times unit.
	 */
	class LoadStatisticsTask extends AsyncTask<Void, Void, JSONObject>{
		public LoadStatisticsTask(){
		}

 		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				final List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("username", SharedPref.getuserName(RecordActivity.this)));
				parameters.add(new PostParameter("appKey", SharedPref.getAppKey(RecordActivity.this)));
				parameters.add(new PostParameter("appSecret", SharedPref.getAppSecret(RecordActivity.this)));
				return new BusinessHelper().generate("summary", "app", parameters);
			} catch (SystemException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){
				try {
					if(result.getInt("status") == Constants.SUCCESS){
						tvCommission.setText(result.getJSONObject("summary").getString("price") + "元");
						tvClickCount.setText(result.getJSONObject("summary").getString("click") + "次");
						tvUseCount.setText(result.getJSONObject("summary").getString("activate") + "次");
					}else{
						Toast.makeText(RecordActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_layout);
		
		findView();
		
		// Both loads are skipped when offline, which leaves the list and totals empty apart from
		// the toast.
		if(NetUtil.checkNet(this)){
			new LoadRecordTask().execute();
			new LoadStatisticsTask().execute();
		}else{
			Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
		}
		
		// The footer is added here, before any setAdapter call, because onPostExecute runs only
		// after onCreate has returned.
		lvRecord.addFooterView(moreView);
	    lvRecord.setOnScrollListener(this);
	}
	
	private void findView() {
		
		btnLeft = (Button)findViewById(R.id.btnLeft);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnRight = (Button)findViewById(R.id.btnRight);
		tvTittle = (TextView)findViewById(R.id.tvTittle);
		lvRecord = (ListView)findViewById(R.id.lvRecord);
		tvUserName = (TextView)findViewById(R.id.tvUserName);
		tvUserName.setText(SharedPref.getuserName(this));
		
		progress = findViewById(R.id.progress);
        tvLoadMsg = (TextView) progress.findViewById(R.id.tvLoadMsg);
        progressBar = (ProgressBar) progress.findViewById(R.id.progress_bar);
        
        tvCommission = (TextView)findViewById(R.id.tvCommission);
        tvClickCount = (TextView)findViewById(R.id.tvClickCount);
        tvUseCount = (TextView)findViewById(R.id.tvUseCount);
        // The inflated view has no parent; it is attached only as the list footer in onCreate.
        moreView = getLayoutInflater().inflate(R.layout.load_more, null);
	}
	List<RecordBean> historyList = new ArrayList<RecordBean>();
	LvRecordAdapter lvRecordAdapter;
	private View moreView;
    private int lastItem; 
    private int count;
    private int offset = 0;
    private int position;
	/**
	 * Reads the list reference it is given rather than a copy, so rows appended to historyList
	 * show up after setAdapter or notifyDataSetChanged. The item id is just the position.
	 */
	public class LvRecordAdapter extends BaseAdapter{
		
		private Context mContext;
		private List<RecordBean> recordList;
		
		public LvRecordAdapter(Context context , List<RecordBean> recordList){
			mContext = context;
			this.recordList = recordList;
		}

		@Override
		public int getCount() {
			return recordList.size();
		}

		@Override
		public Object getItem(int position) {
			return recordList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			// A new row inflates its layout and caches the three text views in a ViewHolder tag.
			// Recycled rows reuse those views, skipping the findViewById calls.
			if(convertView == null){
				convertView = LayoutInflater.from(mContext).inflate(R.layout.lv_record_items, null);
				viewHolder = new ViewHolder();
				viewHolder.mobileName = (TextView)convertView.findViewById(R.id.mobileName);
				viewHolder.clickTime = (TextView)convertView.findViewById(R.id.clickTime);
				viewHolder.useTime = (TextView)convertView.findViewById(R.id.useTime);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			RecordBean recordBean = recordList.get(position);
			// Shows the model text before the first "/" with every "Build" removed. For example,
			// "Xyz Build/ABC" becomes "Xyz " with a trailing space, and a null model shows as
			// "null".
			String[] temp = (recordBean.getModel() + "").split("/"); 
			String name = temp[0];
			name = name.replaceAll("Build", "");
			viewHolder.mobileName.setText(name);
			viewHolder.clickTime.setText(recordBean.getAddTime() + "");
			// A row with no activation time shows the not-activated label instead of a time.
			if(recordBean.getActivateTime() == null){
				viewHolder.useTime.setText("未激活");
			}else{
				viewHolder.useTime.setText(recordBean.getActivateTime() + "");
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView mobileName,clickTime,useTime;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// lastItem is the index of the last visible row, counting the footer. For example, first
		// index 3 with 8 visible rows gives 10.
		lastItem = firstVisibleItem + visibleItemCount - 1; 
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With 10 records at indices 0 to 9 the footer is at index 10, which equals count. The
		// load therefore triggers only when the footer is the last visible row and scrolling has
		// stopped.
		if(lastItem == count && scrollState == SCROLL_STATE_IDLE){
			position = lvRecord.getFirstVisiblePosition();
			
			moreView.setVisibility(View.VISIBLE); 
			// Clearing pending messages first means several stops within one second schedule only
			// one load.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessageDelayed(0, 1000);
			
		}
	}
	/**
	 * Built as a field during activity construction on the main thread, so handleMessage runs
	 * there and may touch views and start tasks.
	 */
	private Handler mHandler = new Handler() {  
		public void handleMessage(Message msg) {  
			switch (msg.what) {  
		
				case 0:  
	                new LoadRecordTask().execute();
	  
	                lvRecordAdapter.notifyDataSetChanged();  
	                moreView.setVisibility(View.GONE);		
	                
	                break;  
			}  	
		}  
	};  
}
