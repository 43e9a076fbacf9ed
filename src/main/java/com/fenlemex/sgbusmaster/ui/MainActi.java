/*
 * Acts as the home screen: three buttons open the next-bus, stop-alert and favourites activities,
 * and the menu opens preferences. On creation it starts LocServ unless LocServ.isRunning is
 * already set. Pressing back shows a dialog with three choices: hide the app, cancel, or stop
 * LocServ and AlertTaskServ and end the process. PREFS_NAME names the shared-preferences file that
 * the favourites fragments read and write.
 */
package com.fenlemex.sgbusmaster.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.fenlemex.sgbusmaster.R;
import com.fenlemex.sgbusmaster.service.AlertTaskServ;
import com.fenlemex.sgbusmaster.service.LocServ;

public class MainActi extends Activity {
	public static final String PREFS_NAME = "SGBusMaster.Prefs";
	/**
	 * Lets the anonymous listeners below refer to the activity, since inside them this means the
	 * listener.
	 */
	private MainActi self = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		
		this.setContentView(R.layout.acti_main);
		this.getActionBar().setTitle(getString(R.string.app_name));
		
		Button nextBusButton = (Button) this.findViewById(R.id.button_main_nextbus);
		Button alertButton = (Button) this.findViewById(R.id.button_main_stopalert);
		Button favButton = (Button) this.findViewById(R.id.button_main_fav);
		
		// Next Bus
		nextBusButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, NextBusActi.class);
				startActivity(intent);
			}
		});
		
		// Alert
		alertButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, StopAlertActi.class);
				startActivity(intent);
			}
		});
		
		// Favourites Button
		favButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(self, FavActi.class);
				startActivity(intent);
			}
		});
		
		//后台服务
		if(!LocServ.isRunning){
			Intent intent = new Intent(this, LocServ.class);
			startService(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_settings:
	        	Intent intent = new Intent(self, PrefActi.class);
	        	startActivity(intent);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * 处理返回按键动作
	 * 
	 * @param keyCode The value in event.getKeyCode().
	 * @param event Description of the key event.
	 * @return If you handled the event, return true. If you want to allow the 
	 *         event to be handled by the next receiver, return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true after showing the dialog consumes the key, so back never finishes the
		// activity directly; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setMessage(R.string.str_exit_what_to_do)
				.setPositiveButton(R.string.str_hide_app, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 隐藏/后台
						moveTaskToBack(true);
					}
				})
				.setNegativeButton(R.string.word_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.str_exit_app, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 停止定位服务
						self.stopService( new Intent(self, LocServ.class) );
						
						// 停止可能运行中的闹钟服务
						self.stopService( new Intent(self, AlertTaskServ.class) );
						
						// 退出
						System.exit(0);
					}
				});
			// 创建提示框
			builder.create().show();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
