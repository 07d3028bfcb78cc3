/*
 * Edits remote-control settings kept in the default SharedPreferences: four toggles and yaw and
 * pitch speed gains from 0 to 100. Each change is written at once through one shared Editor with
 * apply(). onCreate restores the saved values into the widgets after the listeners are attached.
 * Keys come from GimbalPreferenceKeys; toggles default to off and gains to 50.
 */
package com.telnevia.activitys;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telnevia.gimbal.R;
import com.telnevia.gimbalCmd.GimbalPreferenceKeys;

public class SettingsRemoteActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private ToggleButton setYawInvertBtn;
    private ToggleButton setPitchInvertBtn;
    private ToggleButton setSwitchControlBtn;
    private  ToggleButton setBothControlBtn ;
    private LinearLayout rebackView;

    private SeekBar yawSpeedSeekBar, pitchSpeedSeekBar;
    private TextView yawSpeedValueTextView;
    private TextView pitchSpeedValueTextView;

    private SharedPreferences sharedPreferences = null;
    /**
     * One Editor is reused for every write, and each change is committed on its own with apply().
     */
    SharedPreferences.Editor editor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);     //去掉标题栏
        setContentView(R.layout.activity_settings_remote);

        System.out.println(" setting remote on create");
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedPreferences.edit();

        setYawInvertBtn = (ToggleButton) findViewById(R.id.set_yaw_invertBtn);
        setPitchInvertBtn = (ToggleButton) findViewById(R.id.set_pitch_invertBtn);
        setSwitchControlBtn = (ToggleButton) findViewById(R.id.set_switch_invertBtn) ;
        setBothControlBtn = (ToggleButton) findViewById(R.id.set_bothControl_invertBtn);
        rebackView = (LinearLayout) findViewById(R.id.backBtnWrap);
        yawSpeedSeekBar = (SeekBar) findViewById(R.id.yawSpeedProgress);
        pitchSpeedSeekBar = (SeekBar) findViewById(R.id.pitchSpeedProgress);


        yawSpeedValueTextView = (TextView) findViewById(R.id.yawSpeedValueTextView);
        pitchSpeedValueTextView = (TextView) findViewById(R.id.pitchSpeedValueTextView);

        // Gain range is 0..100, which holds the default of 50 read below.
        yawSpeedSeekBar.setMax(100);
        pitchSpeedSeekBar.setMax(100);

        yawSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Stores every progress change, including those made by setProgress in onCreate,
                // not just user drags; fromUser is not checked.
                editor.putInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), progress);
                yawSpeedValueTextView.setText(String.valueOf(progress));

                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        pitchSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                editor.putInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), progress);
                editor.apply();

                pitchSpeedValueTextView.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Listeners go on before the saved state is restored, so the restore calls below pass
        // through them. Re-saving the value just read leaves the stored data as it was.
        setYawInvertBtn.setOnCheckedChangeListener(this);
        setPitchInvertBtn.setOnCheckedChangeListener(this);
        setSwitchControlBtn.setOnCheckedChangeListener(this);
        setBothControlBtn.setOnCheckedChangeListener(this);
        rebackView.setOnClickListener(this);

        // Only a saved true changes a toggle; a missing key reads as false and leaves the layout's
        // state.
        if (sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), false) == true) {
            setPitchInvertBtn.setChecked(true);
        }
        if (sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), false) == true) {
            setYawInvertBtn.setChecked(true);
        }
        if(sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(),false) == true )
        {
            setSwitchControlBtn.setChecked(true);
        }
        if(sharedPreferences.getBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect(),false) == true )
        {
            setBothControlBtn.setChecked(true);
        }

        // Restoring the progress runs onProgressChanged when the value differs from the current
        // one, and that call also sets the number label.
        yawSpeedSeekBar.setProgress(sharedPreferences.getInt(GimbalPreferenceKeys.getSetYawSpeedGainValue(), 50));
        pitchSpeedSeekBar.setProgress(sharedPreferences.getInt(GimbalPreferenceKeys.getSetPitchSpeedGainValue(), 50));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_remote_, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each toggle stores its own key; ids not listed are ignored.
        switch (buttonView.getId()) {
            case R.id.set_yaw_invertBtn:
                editor.putBoolean(GimbalPreferenceKeys.getRemoteYawDirect(), isChecked);
                editor.apply();
                break;
            case R.id.set_pitch_invertBtn:
                editor.putBoolean(GimbalPreferenceKeys.getRemotePitchDirect(), isChecked);
                editor.apply();
                break;
            case R.id.set_switch_invertBtn :
                editor.putBoolean(GimbalPreferenceKeys.getRemoteSwitchControlDirect(),isChecked);
                editor.apply();
                break ;
            case R.id.set_bothControl_invertBtn:
                editor.putBoolean(GimbalPreferenceKeys.getRemoteBothControlDirect() , isChecked);
                editor.apply();
                break ;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.backBtnWrap) {
            this.finish();
        }
    }
}
