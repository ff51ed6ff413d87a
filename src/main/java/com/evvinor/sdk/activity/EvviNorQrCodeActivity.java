/*
 * Shows the same promotion layout as EvviNorCodeActivity, but builds its QR image URL from the
 * stored user name, a fixed suffix and a fixed logo, with no server lookup for the image. onCreate
 * saves the "Email" extra as the user name and binds the views. onResume switches between the
 * login and record buttons, may start RegisterExpandTask, and then always requests the QR image.
 * RegisterExpandTask here only records a successful registration and never changes the image.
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

import com.evvinor.sdk.R;
import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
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

public class EvviNorQrCodeActivity extends Activity
{
	private Button btnLeft;//主页面左侧按钮  
	private Button btnRight;//主页面右侧按钮  
	private TextView tvTittle;//主页标题  

	private Button btnSysExpand;//调用系统的分享 
	private Button btnCheckLogin;//点击进入登录界面
	private Button btnCheckRecord;//查看战绩 

	private ImageView QRcodePhoto;//二维码 

	/**
	 * Read from the "Email" intent extra and saved through SharedPref.setuserName.
	 */
	private String Email;//用户名
	private String ShareContent;//分享内容

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("bangqu_expand_layout", "layout", this.getPackageName()));

		Email = getIntent().getStringExtra("Email");
		ShareContent = getIntent().getStringExtra("ShareContent");
		SharedPref.setuserName(this, Email);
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

				@Override
				public void onClick(View v)
				{
					Intent recordIntent = new Intent(EvviNorQrCodeActivity.this, EvviNorRecordActivity.class);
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

				@Override
				public void onClick(View v)
				{
					Intent loginIntent = new Intent(EvviNorQrCodeActivity.this, EvviNorLoginActivity.class);
					loginIntent.putExtra("ShareContent", ShareContent);
					startActivity(loginIntent);
				}
			});
		}

		// Registration is requested only when both checkLogin and getIsRegister are true, and only
		// with a network; without one, the NoSignalException string is shown instead.
		if (SharedPref.checkLogin(EvviNorQrCodeActivity.this) && SharedPref.getIsRegister(EvviNorQrCodeActivity.this))
		{
			if (NetUtil.checkNet(this))
			{
				/* 自动注册 */
				new RegisterExpandTask(SharedPref.getuserName(this)).execute();
			}
			else
			{
				Toast.makeText(this, R.string.NoSignalException, Toast.LENGTH_LONG).show();
			}
		}

		//logo采用无料图
		String baseUrl = "http://qr.liantu.com/api.php?bg=ffffff&fg=000000&gc=0000000&el=l&w=200&m=10&text=http://app.promo-sdk.example/";
		// The stored user name plus "-10000" stands where EvviNorCodeActivity puts id and app key;
		// for user "ann" the text part ends "ann-10000".
		String appkey = SharedPref.getuserName(this) + "-10000";
		// The logo is a fixed image URL, not one fetched from the server.
		String logo = "&logo=http://images.promo-sdk.example/20130820/wuliaotu.png";
		String photoUrl = baseUrl + appkey + logo;
		// The tag lets the load callback find this view only while it still shows this same URL.
		QRcodePhoto.setTag(photoUrl);

		// The image is requested on every resume, without waiting for registration, since the URL
		// depends only on the user name.
		Drawable cacheDrawable = AsyncImageLoader.getInstance().loadSoftDrawable(imageCache, maxSize, photoUrl, new AsyncImageLoader.ImageCallback()
		{
			@Override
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
		// A drawable returned right away is shown now; otherwise the view is cleared until the
		// callback runs.
		if (cacheDrawable != null)
		{
			QRcodePhoto.setImageDrawable(cacheDrawable);
		}
		else
		{
			QRcodePhoto.setImageDrawable(null);
		}

	}

	private void findView()
	{
		btnLeft = (Button) findViewById(getResources().getIdentifier("bangqu_btnLeft", "id", this.getPackageName()));
		btnLeft.setOnClickListener(new View.OnClickListener()
		{

			@Override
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
			@Override
			public void onClick(View v)
			{
				shareText(EvviNorQrCodeActivity.this, "分享", ShareContent);
			}
		});

		/* 跳转到登录界面 */
		btnCheckLogin = (Button) findViewById(getResources().getIdentifier("bangqu_btnCheckLogin", "id", this.getPackageName()));
		/* 查看战果 */
		btnCheckRecord = (Button) findViewById(getResources().getIdentifier("bangqu_btnCheckRecord", "id", this.getPackageName()));

		QRcodePhoto = (ImageView) findViewById(getResources().getIdentifier("bangqu_QRcodePhoto", "id", this.getPackageName()));

	}

	/**
	 * Registers the stored user name through BusinessHelper.generate off the main thread; a
	 * SystemException gives a null result, which onPostExecute skips.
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
						Log.i("expand*****", "注册成功");
						//注册成功设置
						SharedPref.setRegister(EvviNorQrCodeActivity.this);
					}
					else
					{
						// On a failure status the server's "msg" text is shown; a malformed reply
						// is absorbed by the empty catch.
						Toast.makeText(EvviNorQrCodeActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				}
				catch (JSONException e)
				{

				}
			}
		}
	}

	/**
	 * A static cache separate from EvviNorCodeActivity's, shared by every instance of this screen
	 * and passed with maxSize to the loader.
	 */
	public static Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	public static int maxSize = 15;

	/**
	 * Opens the system chooser for plain-text sharing, using title as both the subject and the
	 * chooser heading.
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
