/*
 * Asks for a user name. When the name isn't blank after trimming, it opens EvviNorCodeActivity
 * with that name and the share text it received, then closes itself. The left button just closes
 * the screen.
 */
package com.evvinor.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvinor.sdk.util.StringUtil;

/**
 * 绑定用户算渠道操作副链接的界面 
 *
 */
public class EvviNorLoginActivity extends Activity
{
	private EditText username;
	private Button btnEnter;
	private Button btnLeft;
	private String ShareContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getResources().getIdentifier("bangqu_login_layout", "layout", this.getPackageName()));
		// The share text is only carried through so the code screen it opens can still share it.
		ShareContent = getIntent().getStringExtra("ShareContent");
		username = (EditText) findViewById(getResources().getIdentifier("bangqu_etEmail", "id", this.getPackageName()));
		btnEnter = (Button) findViewById(getResources().getIdentifier("bangqu_btnEnter", "id", this.getPackageName()));
		btnEnter.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				String strUsername = username.getText().toString().trim();

				// The input is trimmed first, so whitespace-only input counts as blank and only
				// shows the prompt.
				if (StringUtil.isBlank(strUsername))
				{
					Toast.makeText(EvviNorLoginActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Intent intent = new Intent(EvviNorLoginActivity.this, EvviNorCodeActivity.class);
					intent.putExtra("UserName", strUsername);//用户名
					intent.putExtra("ShareContent", ShareContent);//分享内容
					startActivity(intent);
					// Finishing here removes the login screen, so going back from the code screen
					// does not return to it.
					finish();
				}
			}
		});

		btnLeft = (Button) findViewById(getResources().getIdentifier("bangqu_btnLeft", "id", this.getPackageName()));
		btnLeft.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				finish();
			}
		});
	}

}
