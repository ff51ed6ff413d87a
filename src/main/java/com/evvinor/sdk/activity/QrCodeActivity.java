/*
 * Shows the promotion QR code for the stored user, a share button, and either a login entry or a
 * link to the click records, depending on SharedPref.checkLogin. onCreate binds the views and
 * starts GetLogoTask, which fills the logoimg and code fields from the server's app data. onResume
 * re-checks login on every return and switches the buttons. When the user is logged in and online,
 * it also sends a RegisterExpandTask request. It then builds the QR image URL from the stored id,
 * code and logo, and loads the image through AsyncImageLoader with a static soft-reference cache.
 * The loader callback finds the image view again by matching its tag against the URL.
 */
package com.evvinor.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.evvinor.sdk.R;
import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.bean.AndroidBean;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.AsyncImageLoader;
import com.evvinor.sdk.util.NetUtil;
import com.evvinor.sdk.util.SharedPref;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * expand_layout界面：显示推广二维码、分享及登录入口
 */
public class QrCodeActivity extends Activity {
	
	private Button btnLeft;
	private Button btnRight;
	private TextView tvTittle;
	private Button btnSysExpand;
	private Button btnCheckLogin;
	private Button btnCheckRecord;
	private ImageView QRcodePhoto;
	/**
	 * Posts the app key with "query.android" set to "true". On success it parses the "android"
	 * object into an AndroidBean and keeps the app's img and code, which onResume puts into the QR
	 * URL.
	 */
	class GetLogoTask extends AsyncTask<Void, Void, JSONObject>{
		String appKey;
		public GetLogoTask(String appKey){
			this.appKey = appKey;
		}

 		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				final List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("appKey", appKey));
				parameters.add(new PostParameter("query.android", "true"));
				return new BusinessHelper().logo("app", "app", parameters);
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
						
						// The org.json object is turned back into a string so that fastjson can
						// map it onto AndroidBean.
						androidBean = JSON.parseObject(result.getJSONObject("android").toString(),
								AndroidBean.class);
						logoimg =androidBean.getApp().getImg();
						code = androidBean.getApp().getCode();
						
					}else{
						Toast.makeText(QrCodeActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	
	/**
	 * Sends the stored username to the "user"/"generate" call. Success only writes a log line, and
	 * a non-success status shows the server's msg.
	 */
	class RegisterExpandTask extends AsyncTask<Void, Void, JSONObject>{
		String username;
		public RegisterExpandTask(String username){
			this.username = username;
		}

 		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				final List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("username", username));
				return new BusinessHelper().generate("user", "generate", parameters);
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
						Log.i("expand*****", "注册成功");
					}else{
						Toast.makeText(QrCodeActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					
				}
			}
		}		
	}
	
	/**
	 * The cache is static, so every instance of this activity shares it. The SoftReference values
	 * let the garbage collector reclaim drawables when memory is short. maxSize is passed to the
	 * loader together with the cache.
	 */
	public static Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	public static int maxSize = 15;
	/**
	 * Both fields start as empty strings and change only when GetLogoTask succeeds.
	 */
	private String logoimg = "";
	private String code = "";
	private AndroidBean androidBean;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expand_layout);
		
		findView();
		
		// Concatenating with "" turns a null app key into the text "null" instead of passing null.
		new GetLogoTask(SharedPref.getAppKey(this)+"").execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//如果用户已经登录
		if(SharedPref.checkLogin(this)){
			btnCheckLogin.setText("已登录");
			btnCheckLogin.setEnabled(false);
			btnCheckLogin.setVisibility(View.GONE);
			btnCheckRecord.setVisibility(View.VISIBLE);
			btnCheckRecord.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent recordIntent = new Intent(QrCodeActivity.this, RecordActivity.class);
					startActivity(recordIntent);
				}
			});
			
		}else{
			btnCheckLogin.setText("点击登录");
			btnCheckRecord.setVisibility(View.GONE);
			btnCheckLogin.setVisibility(View.VISIBLE);
			btnCheckLogin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent loginIntent = new Intent(QrCodeActivity.this, LoginActivity.class);
					startActivity(loginIntent);
				}
			});
		}
		//当用户登录的情况下，注册用户
		if(SharedPref.checkLogin(this)){
			if(NetUtil.checkNet(this)){
				new RegisterExpandTask(SharedPref.getuserName(this)).execute();
			}else{
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}
		String baseUrl = "http://qr.liantu.com/api.php?bg=ffffff&fg=000000&gc=0000000&el=l&w=200&m=10&text=http://app.sample.example/";
		String logo = "&logo="+logoimg;
		// The URL is the base string, then the id, the code, and "&logo=" with the logo path. For
		// example, id "12", code "ab" and logo "x.png" append "12ab&logo=x.png".
		String photoUrl = baseUrl + SharedPref.getId(this) + code + logo;
		// The tag lets the callback locate this view by URL. If a later resume sets a different
		// URL, an older callback finds no view and does nothing.
		QRcodePhoto.setTag(photoUrl);
		Drawable cacheDrawable = AsyncImageLoader.getInstance().loadSoftDrawable(imageCache, maxSize, photoUrl,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView ivQRcode = (ImageView) QRcodePhoto
								.findViewWithTag(imageUrl);
						if (ivQRcode != null) {
							if (imageDrawable != null) {
								ivQRcode.setImageDrawable(imageDrawable);
							} else {
								ivQRcode.setImageDrawable(null);
							}
						}
					}
				});
		// A cached drawable is shown at once. Otherwise the view is cleared until the loader
		// callback sets the image.
		if (cacheDrawable != null) {
			QRcodePhoto.setImageDrawable(cacheDrawable);
		} else {
			QRcodePhoto.setImageDrawable(null);
		}
	}


	/**
	 * Must run before onResume, which uses btnCheckLogin, btnCheckRecord and QRcodePhoto.
	 */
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
		btnSysExpand = (Button)findViewById(R.id.btnSysExpand);
		btnSysExpand.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareText(QrCodeActivity.this, "分享", "无聊图，打发无聊时间的神器，立刻下载 http://www.download-site.example/download 。每天超多无聊图，不再一个一个网站看了。");
				
			}
		});
		btnCheckLogin = (Button)findViewById(R.id.btnCheckLogin); 
		btnCheckRecord = (Button)findViewById(R.id.btnCheckRecord);
		QRcodePhoto = (ImageView)findViewById(R.id.QRcodePhoto);
	}
	/**
     * 分享文字内容
     */
    public static void shareText(Context context, String dlgTitle, String text) {
        // 文本分享
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The plain-text type limits the chooser to apps that accept text. The subject extra is
        // used by targets such as email, and dlgTitle doubles as the chooser title.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, dlgTitle);//如果是邮件。
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(sendIntent, dlgTitle));
    }
}
