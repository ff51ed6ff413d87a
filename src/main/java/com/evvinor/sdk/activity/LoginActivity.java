/*
 * Takes a username from the login screen and checks it with the server on a background task. On a
 * success status it saves the returned user id and the username in SharedPref, then opens
 * QrCodeActivity, which reads both values to build its QR image and requests. Any other status
 * shows the server's "msg" text, and a failed request shows nothing.
 */
package com.evvinor.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvinor.sdk.R;
import com.evvinor.sdk.base.Constants;
import com.evvinor.sdk.base.SystemException;
import com.evvinor.sdk.helper.BusinessHelper;
import com.evvinor.sdk.internet.PostParameter;
import com.evvinor.sdk.util.SharedPref;
import com.evvinor.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 响应login_layout界面登录按钮事件
 */
public class LoginActivity extends Activity {
	private EditText etUserName;
	private Button btnEnter;
	double latitude;
	double longitude = 0.0;
	StringBuffer sb = new StringBuffer();

	
	/**
	 * The username is captured when the task is built, so later edits to the text field do not
	 * change the request. doInBackground runs off the main thread, and onPostExecute runs back on
	 * it, where it can show toasts and start activities.
	 */
	class UserViewTask extends AsyncTask<Void, Void, JSONObject>{
		String username;
		public UserViewTask(String username){
			this.username = username;
		}

 		@Override
		protected void onPreExecute() {
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			try {
				final List<PostParameter> parameters = new ArrayList<PostParameter>();
				parameters.add(new PostParameter("user.username", username));
				// The server expects the name under the key "user.username".
				return new BusinessHelper().login("user", "view", parameters);
			} catch (SystemException e) {
				e.printStackTrace();
			}
			// A null result makes onPostExecute skip all work, so a network failure gives the user
			// no message.
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(result != null){
				try {
					if(result.getInt("status") == Constants.SUCCESS){
						
						// The id comes from the nested "user" object. A missing key throws
						// JSONException, which is caught and ignored, so nothing is saved and no
						// screen opens.
						String id = result.getJSONObject("user").getString("id");
						// Both values are stored before QrCodeActivity starts, because that screen
						// reads them through SharedPref.getId and getuserName.
						SharedPref.setId(LoginActivity.this, id);
						SharedPref.setuserName(LoginActivity.this, username);
						
						Intent intent = new Intent(LoginActivity.this, QrCodeActivity.class);
						startActivity(intent);
						
					}else{
						Toast.makeText(LoginActivity.this, result.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		etUserName = (EditText)findViewById(R.id.etUserName);
		btnEnter = (Button)findViewById(R.id.btnEnter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is trimmed first, so leading and trailing spaces are never sent as part
				// of the name.
				String username = etUserName.getText().toString().trim();
				if(StringUtil.isBlank(username)){
					Toast.makeText(LoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Each click starts a new task, so several clicks send several login requests.
				new UserViewTask(username).execute();
			}
		});
	}

}
