/*
 * Reports this install to the server through BusinessHelper and, once the server answers with the
 * success status, flips the flag in SharedPref so that later calls send nothing. The context given
 * at construction is read on every call, so it must be usable by the time Activate runs.
 */
package com.evvinor.sdk.activity;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.SharedPref;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向服务器报告本次安装的激活，每次安装只报告一次
 */
public class EvviNorActivateAgent
{
	private Context context;

	/**
	 * EvviNorService 在字段初始化时创建本类，此时服务还没有 Context，所以这里只保存引用
	 */
	public EvviNorActivateAgent(Context context)
	{
		this.context = context;
	}

	/**
	 * 在 IntentService 的工作线程中运行
	 */
	public void Activate()
	{
		// Sends only while getIsActivated returns true; setIsActivated after a success makes it
		// return false, as the tests check, so a failed or rejected report is sent again on the
		// next call.
		if (SharedPref.getIsActivated(context))
		{
			try
			{
				List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("appKey", SharedPref.getAppKey(context)));
				parameters.add(new PostParameter("appSecret", SharedPref.getAppSecret(context)));
				parameters.add(new PostParameter("model", Build.MODEL));
				// The appKey, appSecret and device model go to the click/activate call; a
				// transport or parse failure surfaces as SystemException and is only logged,
				// leaving the flag unchanged.
				JSONObject result = new BusinessHelper().generate("click", "activate", parameters);
				if (result.getInt("status") == Constants.SUCCESS)
				{
					Log.i("activate", "激活成功");
					SharedPref.setIsActivated(context);
				}
				else
				{
					// A non-success status keeps the flag as it was, so the install is reported
					// again later; a reply without msg throws JSONException, which is caught
					// below.
					Log.i("activate", result.getString("msg"));
				}
			}
			catch (SystemException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
