/*
 * Builds a settings screen from my.socket.setting_data, a list of maps with "type", "name",
 * "value", "value_token" and "unit" keys, with one row per entry stacked inside a scroll view.
 * Each row writes user edits into setting_dataTemp at the same index as its entry, and a null slot
 * means the entry was not touched. The top "done" image sends each changed entry to the socket as
 * "name##value\r\n", then stops dynamic setting and requests the current mode. The callback's
 * refreshUI rebuilds every row from setting_data when new data arrives. With no socket, the screen
 * only switches back to the login activity.
 */
package com.cytenix;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.cytenix.tool.MyClientCallback;
import com.cytenix.tool.MyClientCallback.SetSetting;
import com.cytenix.tool.MyUnity;
import com.cytenix.tool.MyUnity.EFFECTS;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import velbetor.lib.Velbetor_UI;

public class A4_SettingModeActivity extends KeyEventActivity {

	/**
	 * Built only when a socket exists, which is why onPause checks it for null; createButton uses
	 * it to show the waiting dialog.
	 */
	private MyClientCallback myClientCallback;
	private FrameLayout mainLayout,scrollFrameLayout;
	/**
	 * Every spinner gets this one LayoutParams object, so all of them share the same size and
	 * right-centred gravity.
	 */
	private LayoutParams SpinnerParams;
	/**
	 * Holds one slot per setting_data entry, at the same index. null means "unchanged"; otherwise
	 * the slot holds the text to send. createUI refills it.
	 */
	private List<String> setting_dataTemp = new ArrayList<String>();
	/**
	 * space is both the row height and the vertical step between rows; side is the left and right
	 * row margin.
	 */
	private int textSize = 58, space = 190, side = 20,SpinnerItemW,SpinnerItemH;
	/**
	 * Becomes true when the default button is pressed and is not cleared in this class, so every
	 * later done press also resends unedited entries.
	 */
	private boolean default_f = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Velbetor_UI.setFullScreen(this, 1);
		setContentView(R.layout.main);
		// No connection: go back to login and reset the mode. Nothing below is built, so the views
		// and the callback stay null.
		if(my.socket == null){
    		MyUnity.changeUi(activity, context, A1_LoginActivity.class, EFFECTS.ACTIVITY_EFFECTS_BACK);
    		my.currentMode = MyUnity.MODE_NOTHING;
    	}
		else{
			//---Spinner ui Parameters------------------------
			SpinnerItemW = (int)(1000 * ui.scaleW);
			// The spinner is 20 shorter than a row so it fits inside the space-tall row frame.
			SpinnerItemH = (int)((space-20) * ui.scaleH);
			SpinnerParams = new LayoutParams(SpinnerItemW,SpinnerItemH);
			SpinnerParams.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
			
			mainLayout = ui.getFrameLayoutFromID(R.id.mainlayout,R.drawable.setup_bg);
			ScrollView scrollView = ui.createScrollView(mainLayout, 0, 1250, 1730, Gravity.TOP|Gravity.LEFT,15, 195, 0, 0);
			LinearLayout linearLayout = ui.createLinearLayoutForSV(scrollView);
			// The content height is space times the entry count, for example 6 entries × 190 =
			// 1140.
			scrollFrameLayout = ui.createFrameLayoutForSVLL(linearLayout,0,1250,space * my.socket.setting_data.size(),Gravity.TOP|Gravity.LEFT,0,0,0,0,null,null);
			scrollFrameLayout.setBackgroundColor(Color.WHITE);
			// Must run after scrollFrameLayout exists, because every row is added to it.
			createUI();
			
			ui.createImageView(mainLayout, 0, R.drawable.top_done1,R.drawable.top_done2, 0, 0, 0, Gravity.TOP|Gravity.RIGHT, 0, 0, 0, 0, new OnClickListener() {
				public void onClick(View v) {
					// Index i links each temp slot to the setting_data entry at the same position.
					// This relies on createUI having added exactly one slot per entry.
					for(int i = 0;i < setting_dataTemp.size();i++){
						String _value = setting_dataTemp.get(i);
						if(_value != null){
							Map<String, Object> map = my.socket.setting_data.get(i);
							String _name = (String) map.get("name");
							// Wire format is the setting name, "##", the value, then CRLF.
							my.socket.write(_name + "##" + _value + "\r\n");
							// Keeps the locally cached capture mode in step with what was just
							// sent.
							if(_name.equals(MyUnity.SETTING_Capture_Mode)){
								my.captureMode = _value;
							}
						}
						else{
							// After a default reset, untouched entries are also resent, using the
							// value currently stored in setting_data.
							if(default_f){
								Map<String, Object> map = my.socket.setting_data.get(i);
								String _type = (String) map.get("type");
								String _name = (String) map.get("name");
								_value = (String) map.get("value");
								boolean _write_f = false;
								// STR and DATE entries are never resent from the stored value.
								// BUTTON entries are resent unless they are the default button
								// itself. Every other type, including LIST and BAR, is resent.
								if(_type.equals(MyUnity.SETTING_STR)||_type.equals(MyUnity.SETTING_DATE)){
									_write_f = false;
								}
								else if(_type.equals(MyUnity.SETTING_BUTTON)){
									if(!_name.equals(MyUnity.SETTING_Default))
										_write_f = true;
								}
								else{
									_write_f = true;
								}
								if(_write_f){
									my.socket.write(_name + "##" + _value + "\r\n");
									if(_name.equals(MyUnity.SETTING_Capture_Mode)){
										my.captureMode = _value;
									}
								}
							}
						}
					}
					// Runs after all writes: first stop dynamic setting, then ask the device which
					// mode it is in.
					my.socket.sendDynSettingStop();
					my.socket.getCurrentMode();
				}
			});
			
			myClientCallback = new MyClientCallback(this, this, my);
			// On refresh the view scrolls to the top, all rows are removed and rebuilt. Because
			// createUI clears setting_dataTemp, any edits not yet sent are lost.
			myClientCallback.SetSettingFunc(new SetSetting() {
				public void refreshUI() {
					scrollView.scrollTo(0, 0);
					scrollFrameLayout.removeAllViews();
					createUI();
				}
			});
			// Routes socket events to this screen's callback, which includes the refreshUI hook
			// above.
			my.socket.setCallback(myClientCallback.callback);
		}
    }

	/**
	 * Lays out every setting_data entry as a row and dispatches on its type. An unknown type
	 * leaves a blank row but still takes a slot and a position.
	 */
	private void createUI(){
		// Rebuilding starts from empty, so old slots never outlive their rows.
		setting_dataTemp.clear();
		int _count = 0;
		for(int i = 0;i < my.socket.setting_data.size(); i++){					
			Map<String, Object> map = my.socket.setting_data.get(i);
			String _type = (String) map.get("type");
			String _name = (String) map.get("name");
			String _value = (String) map.get("value");
			String _value_token = (String) map.get("value_token");
			String _unit = (String) map.get("unit");
			// value_token is split on "/". LIST uses the parts as options; BAR uses parts 0 and 1
			// as min and max, so "0/100" gives a 0–100 bar.
			String[] _value_data = null;
			if(_value_token != null)
				_value_data = _value_token.split("/");

			// Row top is space × index. For example, the third entry (_count 2) starts at 380,
			// inset by side on both sides.
			FrameLayout _fl = ui.createFrameLayout(scrollFrameLayout, 0,LayoutParams.MATCH_PARENT, space,Gravity.TOP|Gravity.LEFT,
					side,(space * _count),side,0);
			
			//---split line----------------------------
			FrameLayout _fl_line = ui.createFrameLayout(scrollFrameLayout, 0,LayoutParams.MATCH_PARENT, 4,Gravity.CENTER_HORIZONTAL|Gravity.TOP,
					0, (space * _count)-8, 0, 0);
			// A 4-high divider sits 8 above each row's top; for the first row that is at -8.
			_fl_line.setBackgroundColor(Color.DKGRAY);
			
			if((_type.equals(MyUnity.SETTING_LIST))){
				createList(_fl,_name,_value,_value_data,_count);
			}
			else if((_type.equals(MyUnity.SETTING_BAR))){
				// A BAR entry needs an integer value and a value_token with at least two integer
				// parts; otherwise Integer.valueOf or the array index throws here.
				createSeekBar(_fl, _name,Integer.valueOf(_value),Integer.valueOf(_value_data[0]),Integer.valueOf(_value_data[1]), _unit,_count);
			}
			else if((_type.equals(MyUnity.SETTING_STR))){
				createText(_fl, _name, _value);
			}
			else if((_type.equals(MyUnity.SETTING_DATE))){
				createTime(_fl, _name, _value,_count);
			}
			else if((_type.equals(MyUnity.SETTING_BUTTON))){
				createButton(_fl, _name);
			}
			// _count always equals i, since it grows for every entry whatever its type.
			_count++;
			// Adds the null "unchanged" slot for this entry, keeping setting_dataTemp
			// index-aligned with setting_data.
			setting_dataTemp.add(null);
		}
	}
	
	/**
	 * The initial selection is the last option equal to value, or 0 when value is null or matches
	 * none. For example, value "B" with options A/B/C gives 1.
	 */
	private void createList(FrameLayout v,String name,String value,String[] value_data,final int count){
		int _default = 0;
		if (value_data != null) {
			for (int i = 0; i < value_data.length; i++) {
				if (value != null) {
					if (value.equals(value_data[i])) {
						_default = i;
					}
				}
			}
		}
		ui.createTextView(v, 0, name + " : ", textSize, 0, 0,
				Color.BLACK, Gravity.CENTER,
				Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		ui.createImageView(v, 2, R.drawable.enter_arrow1, 0, 0, 0, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, -30, 0, null);
		Spinner spinner = ui.createSpinner(v, 0, 0,_default,
				value_data, 0, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0,
				new OnItemSelectedListener(){
					// The spinner reports its initial selection once as it is set up. That first
					// call is skipped so it is not counted as an edit.
					boolean first = true;
					
					public void onItemSelected(AdapterView<?> parent,View view, final int position, long id) {
						// The selected view is restyled on every selection so it stays
						// right-aligned at the scaled text size.
						TextView tv = (TextView)view;
						tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						tv.setTextSize((int)(textSize * ui.scaleFont));
						if(first){//避免一開始自動執行
							first = false;
						}
						else{
							// Stores the chosen option text, not its index, in this entry's slot.
							setting_dataTemp.set(count, value_data[position]);
						}
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		spinner.setBackgroundResource(R.drawable.transparent);
		
		// Replaces whatever layout createSpinner applied with the shared fixed size and right
		// alignment.
		spinner.setLayoutParams(SpinnerParams);
	}
	
	/**
	 * The bar runs from 0 to vmax−vmin and is shifted back by vmin. For example, vmin 10, vmax 60,
	 * value 35 gives max 50, progress 25 and the label "35 unit".
	 */
	private void createSeekBar(FrameLayout v,String name,int value,final int vmin,final int vmax,final String unit,final int count){
		int _max = vmax - vmin;
		int _value = value - vmin;
		int seekBarWidth = 400;
		
		LinearLayout _ll = ui.createLinearLayout(v, 0, false,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
		ui.createTextView(_ll, 0, name + " : ", textSize, 0, 0,
				Color.BLACK, Gravity.CENTER,
				Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		
		// vmin + _value equals the original value, so the label starts at the stored setting.
		final TextView tv = ui.createTextView(_ll, 0, vmin + _value + " " + unit, textSize, 0, 0,
				Color.BLACK, Gravity.CENTER,
				Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		tv.setTypeface(Typeface.DEFAULT);
		
		// The min label is pushed 490 from the right, to the left of the bar; the max label sits
		// at the far right.
		ui.createTextView(v, 0, vmin + "", textSize - 10, 0, 0,Color.BLACK, Gravity.CENTER,Gravity.RIGHT | Gravity.CENTER, 0, 0, 490, 0);
		ui.createTextView(v, 0, vmax + "", textSize - 10, 82, LayoutParams.WRAP_CONTENT,Color.BLACK,
				Gravity.LEFT | Gravity.CENTER,Gravity.RIGHT | Gravity.CENTER, 0, 0, 0, 0);
		
		// The 85 right margin leaves room for the max label beside the bar.
		ui.createSeekBar(v, _value, _max, 0, 0, seekBarWidth, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 85, 0, new OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				int realValue = vmin + progress;
				tv.setText(realValue + " " + unit);
				// Every progress change fills the slot, so moving back to the original value still
				// counts as an edit and is sent.
				setting_dataTemp.set(count, realValue + "");
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
				
		});
	}
	
	/**
	 * A DATE row only gets a value through its sync button, which stamps the phone's current local
	 * time.
	 */
	private void createTime(FrameLayout v,String name,String value,final int count){
		LinearLayout _ll = ui.createLinearLayout(v, 0, false,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,Gravity.LEFT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0);
		
		ui.createTextView(_ll, 0, name + " : ", textSize, 0, 0,
				Color.BLACK, Gravity.CENTER,
				Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		
		final TextView vt_time = ui.createTextView(_ll, 0, value, textSize, 0, 0,
				Color.BLACK, Gravity.CENTER, Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		vt_time.setTypeface(Typeface.DEFAULT);
		
		ui.createButton(v, LayoutParams.WRAP_CONTENT, space-20, getString(R.string.sync), textSize, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0, new OnClickListener() {
			public void onClick(View v) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");			
				String s = sdf.format(new Date());
				vt_time.setText(s);
				// The formatted time is stored as the value to send, in the same format shown in
				// the label.
				setting_dataTemp.set(count, s);
			}
		});
	}
	
	/**
	 * Read-only row: its slot stays null, so it is only ever displayed.
	 */
	private void createText(FrameLayout v,String name,String value){
		ui.createTextView(v, 0, name + " : ", textSize, 0, 0,
				Color.BLACK, Gravity.CENTER,
				Gravity.LEFT | Gravity.CENTER, 0, 0, 0, 0);
		TextView _tv = ui.createTextView(v, 0, value, textSize, 0, 0,
				Color.BLACK, Gravity.CENTER, Gravity.RIGHT | Gravity.CENTER, 0, 0, 0, 0);
		_tv.setTypeface(Typeface.DEFAULT);
	}
	
	/**
	 * The button sends its bare name at once, without waiting for done. The default button also
	 * empties setting_data, shows the waiting dialog and asks the device to send the settings
	 * again.
	 */
	private void createButton(FrameLayout v,final String name){
		ui.createButton(v, LayoutParams.MATCH_PARENT, space-20, name, textSize, 
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0, 0, 0, new OnClickListener(){
			public void onClick(View v) {
				my.socket.write(name + "\r\n");
				if(name.equals(MyUnity.SETTING_Default)){
					// Arms the resend-all path in the done handler for the rest of this screen's
					// life.
					default_f = true;
					my.socket.setting_data.clear();
					myClientCallback.callback.SendDialog(true);
					my.socket.sendSettingOut();
				}
			}
        });
	}
	
	@Override
	protected void onPause() {
		// Hides the waiting dialog so it does not remain after the screen leaves. Without a
		// connection onCreate built no callback.
		if (myClientCallback != null)
			myClientCallback.callback.SendDialog(false);
		super.onPause();
	}
			
}
