/*
 * Shows a promotion screen with a share button, a login-or-record button and a QR-code image whose
 * URL is built from values kept in SharedPref. onCreate stores the incoming user name and binds
 * the views. onResume picks the visible button from SharedPref.checkLogin and starts background
 * tasks. When logged in, GetCodeTask puts a channel code into the code field, and
 * RegisterExpandTask registers the user, stores the returned id and then starts GetLogoTask. When
 * not logged in, the id is reset to "0" and GetLogoTask runs at once. GetLogoTask stores the logo
 * image URL and calls makeQRcode, which combines id, app key, code and logoimg into the image URL.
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
import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.bean.AndroidBean;
import com.evvinor.sdk.bean.UserBean;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.AsyncImageLoader;
import com.evvinor.sdk.util.SharedPref;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EvviNorCodeActivity extends Activity
{
	private Button btnLeft;//主页面左侧按钮  
	private Button btnRight;//主页面右侧按钮  
	private TextView tvTittle;//主页标题  

	private Button btnSysExpand;//调用系统的分享 
	private Button btnCheckLogin;//点击进入登录界面
	private Button btnCheckRecord;//查看战绩 

	private ImageView QRcodePhoto;//二维码 
	/**
	 * Logo image URL taken from the server reply by GetLogoTask and appended after "&logo=" in the
	 * QR URL; null until that task succeeds.
	 */
	private String logoimg;
	/**
	 * Suffix placed after the app key in the QR URL: either empty or "-" followed by the channel
	 * code from GetCodeTask. It starts empty, so makeQRcode adds nothing when no code has arrived.
	 */
	private String code = "";

	private String UserName;//用户名
	private String ShareContent;//分享内容
	/**
	 * Parsed "android" object from a successful logo reply; only its app image URL is used here.
	 */
	private AndroidBean androidBean;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at run time with getIdentifier instead of
		// through R, so the resources come from whatever package this runs in.
		setContentView(getResources().getIdentifier("bangqu_expand_layout", "layout", this.getPackageName()));

		UserName = getIntent().getStringExtra("UserName");
		ShareContent = getIntent().getStringExtra("ShareContent");
		// Stored before onResume runs, so the login check and the tasks there read this name;
		// getStringExtra gives null when the extra is absent, and that null is what gets passed.
		SharedPref.setuserName(this, UserName);

		/* 初始化控件 */
		findView();

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//判断登录状态是否变化
		if (SharedPref.checkLogin(this))
		{
			btnCheckLogin.setText("已登录");
			btnCheckLogin.setEnabled(false);
			btnCheckLogin.setVisibility(View.GONE);
			btnCheckRecord.setVisibility(View.VISIBLE);
			/* 查看战果 */
			btnCheckRecord.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					Intent recordIntent = new Intent(EvviNorCodeActivity.this, EvviNorRecordActivity.class);
					startActivity(recordIntent);
				}
			});
		}
		else
		{
			btnCheckLogin.setText("点击登录");
			btnCheckRecord.setVisibility(View.GONE);
			btnCheckLogin.setVisibility(View.VISIBLE);
			/* 点击登录 */
			btnCheckLogin.setOnClickListener(new View.OnClickListener()
			{

				public void onClick(View v)
				{
					Intent loginIntent = new Intent(EvviNorCodeActivity.this, EvviNorLoginActivity.class);
					loginIntent.putExtra("ShareContent", ShareContent);
					startActivity(loginIntent);
				}
			});
		}

		// The same login flag also picks which network chain starts; every resume starts these
		// tasks again.
		if (SharedPref.checkLogin(EvviNorCodeActivity.this))
		{
			/* 获取用户的推荐码 */
			new GetCodeTask(SharedPref.getuserName(EvviNorCodeActivity.this)).execute();
			/* 自动注册 */
			new RegisterExpandTask(SharedPref.getuserName(this)).execute();
		}
		else
		{
			/* 设置默认的注册id */
			SharedPref.setId(this, "0");
			/* 一键推广 */
			new GetLogoTask(SharedPref.getAppKey(EvviNorCodeActivity.this) + "").execute();
		}
	}

	private void findView()
	{
		btnLeft = (Button) findViewById(getResources().getIdentifier("bangqu_btnLeft", "id", this.getPackageName()));
		btnLeft.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				finish();
			}
		});
		btnRight = (Button) findViewById(getResources().getIdentifier("bangqu_btnRight", "id", this.getPackageName()));
		tvTittle = (TextView) findViewById(getResources().getIdentifier("bangqu_tvTittle", "id", this.getPackageName()));

		/* 系统分享 */
		btnSysExpand = (Button) findViewById(getResources().getIdentifier("bangqu_btnSysExpand", "id", this.getPackageName()));
		btnSysExpand.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				shareText(EvviNorCodeActivity.this, "分享", ShareContent);
			}
		});

		/* 跳转到登录界面 */
		btnCheckLogin = (Button) findViewById(getResources().getIdentifier("bangqu_btnCheckLogin", "id", this.getPackageName()));
		/* 查看战果 */
		btnCheckRecord = (Button) findViewById(getResources().getIdentifier("bangqu_btnCheckRecord", "id", this.getPackageName()));

		QRcodePhoto = (ImageView) findViewById(getResources().getIdentifier("bangqu_QRcodePhoto", "id", this.getPackageName()));

	}

	/**
	 * Builds the image URL as base text + id + "-" + app key + code + "&logo=" + logoimg. For
	 * example, id 42, app key 1001 and code "-abc" give a text part ending "42-1001-abc". The URL
	 * is passed with the shared imageCache and maxSize to AsyncImageLoader.
	 */
	public void makeQRcode()
	{
		final String baseUrl = "http://qr.liantu.com/api.php?bg=ffffff&fg=000000&gc=0000000&el=l&w=200&m=10&text=http://app.promo-sdk.example/" +
				SharedPref.getId(EvviNorCodeActivity.this) + "-" + SharedPref.getAppKey(EvviNorCodeActivity.this);
		final String logo = "&logo=" + logoimg;
		String photoUrl = baseUrl + code + logo;
		// The tag lets the callback match a finished download to this view; a later call with
		// another URL replaces the tag, so an older download no longer finds the view.
		QRcodePhoto.setTag(photoUrl);

		Drawable cacheDrawable = AsyncImageLoader.getInstance().loadSoftDrawable(imageCache, maxSize, photoUrl, new AsyncImageLoader.ImageCallback()
		{
			public void imageLoaded(Drawable imageDrawable, String imageUrl)
			{
				//根据imageUrl找到对应的ImageView
				ImageView ivQRcode = (ImageView) QRcodePhoto.findViewWithTag(imageUrl);
				if (ivQRcode != null)
				{
					if (imageDrawable != null)
					{
						ivQRcode.setImageDrawable(imageDrawable);
					}
					else
					{
						ivQRcode.setImageDrawable(null); //没有图片就让其消失
					}
				}
			}
		});
		// A non-null result is a drawable the loader returned right away; null clears any previous
		// image until the callback sets one.
		if (cacheDrawable != null)
		{
			QRcodePhoto.setImageDrawable(cacheDrawable);
		}
		else
		{
			QRcodePhoto.setImageDrawable(null);
		}
	}

	/**
	 * Fetches app data for the given app key off the main thread. On status SUCCESS it stores the
	 * logo URL and draws the QR code.
	 */
	class GetLogoTask extends AsyncTask<Void, Void, JSONObject>
	{
		String appKey;

		public GetLogoTask(String appKey)
		{
			this.appKey = appKey;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			try
			{
				List<PostParameter> parameters = new ArrayList<PostParameter>();

				parameters.add(new PostParameter("appKey", appKey));
				parameters.add(new PostParameter("query.android", "true"));
				// A SystemException is caught below and becomes a null result, which onPostExecute
				// skips.
				return new BusinessHelper().logo("app", "app", parameters);

			}
			catch (SystemException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			if (result != null)
			{
				try
				{
					// A reply missing "status" or "android" throws JSONException, which the empty
					// catch absorbs, leaving the image unchanged.
					if (result.getInt("status") == Constants.SUCCESS)
					{

						androidBean = JSON.parseObject(result.getJSONObject("android").toString(), AndroidBean.class);
						logoimg = androidBean.getApp().getImg();
						makeQRcode();
					}
					else
					{
						// On a failure status the server's "msg" text is shown.
						Toast.makeText(EvviNorCodeActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();

					}
				}
				catch (JSONException e)
				{

				}
			}
		}
	}

	/**
	 * Asks the server, through BusinessHelper.logo with "user"/"channel", for this user's channel
	 * code. It only updates the code field and draws nothing.
	 */
	class GetCodeTask extends AsyncTask<Void, Void, JSONObject>
	{
		String username;

		public GetCodeTask(String username)
		{
			this.username = username;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			try
			{
				List<PostParameter> parameters = new ArrayList<PostParameter>();

				parameters.add(new PostParameter("user.username", username));
				return new BusinessHelper().logo("user", "channel", parameters);

			}
			catch (SystemException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			if (result != null)
			{
				try
				{
					if (result.getInt("status") == Constants.SUCCESS)
					{
						// With code "abc" the field becomes "-abc", which makeQRcode appends right
						// after the app key.
						code = "-" + result.getString("code");
					}
					else
					{
						// On a failure status the suffix is reset to empty, so the QR URL ends at
						// the app key.
						code = "";
					}
				}
				catch (JSONException e)
				{

				}
			}
		}
	}

	/**
	 * Registers the user name through BusinessHelper.generate. On success it marks the
	 * registration, stores the returned user id, and only then starts GetLogoTask, so the QR URL
	 * carries that id instead of "0".
	 */
	class RegisterExpandTask extends AsyncTask<Void, Void, JSONObject>
	{
		String username;

		public RegisterExpandTask(String username)
		{
			this.username = username;
		}

		@Override
		protected void onPreExecute()
		{

		}

		@Override
		protected JSONObject doInBackground(Void... params)
		{
			try
			{
				List<PostParameter> parameters = new ArrayList<PostParameter>();

				parameters.add(new PostParameter("username", username));
				return new BusinessHelper().generate("user", "generate", parameters);

			}
			catch (SystemException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);

			if (result != null)
			{
				try
				{
					if (result.getInt("status") == Constants.SUCCESS)
					{
						Log.i("expand", "注册成功");
						//注册成功设置
						SharedPref.setRegister(EvviNorCodeActivity.this);

						UserBean userBean = JSON.parseObject(result.getJSONObject("user").toString(), UserBean.class);
						// This id replaces the "0" set while logged out and is read by makeQRcode.
						SharedPref.setId(EvviNorCodeActivity.this, userBean.getId());//获取用户id

						new GetLogoTask(SharedPref.getAppKey(EvviNorCodeActivity.this) + "").execute();

					}
					else
					{
						Toast.makeText(EvviNorCodeActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{

				}
			}
		}

	}

	/**
	 * Static, so cached drawables outlive this activity and are shared by all its instances;
	 * maxSize is handed to the loader together with it.
	 */
	public static Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	public static int maxSize = 15;

	/**
	 * Opens the system chooser for plain-text sharing; title serves both as the subject extra and
	 * as the chooser title, and text is passed unchanged, even when null.
	 */
	public static void shareText(Context context, String title, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, title));
	}

}
