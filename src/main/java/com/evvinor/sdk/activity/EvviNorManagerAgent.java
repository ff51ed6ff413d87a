/*
 * Entry point for a host app. It holds a Context and a share text, and starts the SDK's screens
 * and service with that text attached as the "ShareContent" extra. Prepare copies the app key and
 * secret from the manifest meta-data into SharedPref. setShareContent has to be called before a
 * start method for the text to be passed on.
 */
package com.evvinor.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.evvinor.sdk.service.EvviNorService;
import com.evvinor.sdk.util.SharedPref;

/**
 * 
 * 启动的管理类
 *
 */
public class EvviNorManagerAgent
{

	private Context context;
	private String shareContent;
	/**
	 * Filled by Prepare with this package's info, including its meta-data bundle.
	 */
	ApplicationInfo appInfo = null;

	public EvviNorManagerAgent(Context context)
	{
		super();
		this.context = context;
	}

	/**
	 * 启动二维码Activity
	 */
	public void StartQrcodeActivity()
	{
		Intent intent = new Intent(context, EvviNorCodeActivity.class);
		intent.putExtra("ShareContent", shareContent);
		context.startActivity(intent);
	}

	/**
	 * 启动二维码Activity 并传递用户名的信息
	 * @param email
	 */
	public void StartQrcodeActivity(String email)
	{
		// The name goes under the "UserName" key, which EvviNorCodeActivity reads and stores in
		// SharedPref.
		Intent intent = new Intent(context, EvviNorCodeActivity.class);
		intent.putExtra("UserName", email);
		intent.putExtra("ShareContent", shareContent);
		context.startActivity(intent);
	}

	/**
	 * 启动登录注册页面
	 */
	public void StartLoginActivity()
	{
		Intent intent = new Intent(context, EvviNorLoginActivity.class);
		intent.putExtra("ShareContent", shareContent);
		context.startActivity(intent);
	}

	/**
	 * 开启激活服务
	 */
	public void StartActivateService()
	{
		Intent intent = new Intent(context, EvviNorService.class);

		context.startService(intent);
	}

	/**
	 * 设置项目的appKey和appSecret
	 */
	public void Prepare()
	{
		try
		{
			// GET_META_DATA is needed for metaData to hold the manifest entries read below.
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// The app key is read as an int and the secret as a string.
		SharedPref.setAppKey(context, appInfo.metaData.getInt("BANGQU_APPKEY"));
		SharedPref.setAppSecret(context, appInfo.metaData.getString("BANGQU_APPSECRET"));
	}

	/**
	 * 获取分享内容
	 * @return
	 */
	public String getShareContent()
	{
		return shareContent;
	}

	/**
	 * 设置分享内容
	 * @param shareContent
	 */
	public void setShareContent(String shareContent)
	{
		this.shareContent = shareContent;
	}

}
