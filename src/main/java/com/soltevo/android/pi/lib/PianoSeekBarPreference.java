/*
 * Builds a custom preference row with a centered caption above a seek bar whose range is 0 to
 * maxValue. While the bar is dragged, progressValue and the caption change. The value is written
 * to SharedPreferences only when the touch ends. At startup the Preference framework calls
 * onGetDefaultValue and onSetInitialValue to load progressValue, normally before onCreateView, so
 * the bar opens at the stored value. Defaults read from XML are clamped to the range and rounded
 * to a multiple of stepSize.
 */
package com.soltevo.android.pi.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soltevo.android.pianoinstructor.PianoConfig;

public class PianoSeekBarPreference extends Preference implements
    SeekBar.OnSeekBarChangeListener {

  public static final String TAG = PianoSeekBarPreference.class.getCanonicalName();

  // Default values for defaults
  public static int maxValue = 100, stepSize = 5;

  // Current value
  private float progressValue = PianoConfig.DEFAULT_PERFORMANCE;
  /**
   * Only the two-argument constructor, which is the one used when inflating from XML, sets this
   * field.
   */
  private int displayMode;

  public PianoSeekBarPreference(Context context) {
    super(context);
  }

  public PianoSeekBarPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    displayMode = 1;
  }

  public PianoSeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

  }
  
  /**
   * This field is assigned in onCreateView. onProgressChanged writes to it, which is only possible
   * after the listener is attached in that same method.
   */
  private TextView labelView;
  /**
   * This stays null until updateLabel first runs. updateLabel keeps the old text when progress
   * falls outside 0..100.
   */
  private String labelText;

  @Override
  protected View onCreateView(ViewGroup parent) {
    // The superclass view is created but discarded, and the RelativeLayout built below is returned
    // in its place.
    super.onCreateView(parent);

    // Create the seekBar
	RelativeLayout layout = new RelativeLayout(getContext());
	// This temporary id is passed as the rule value for ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT,
	// where any non-zero value means true. It is replaced at the end of the method.
	layout.setId(1005);
	RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
	        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

    labelView = new TextView(getContext()); 
    labelView.setTextSize(20);	  
    labelView.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
    labelView.setLayoutParams(params2);
    labelView.setPadding(2, 5, 0, 0);
    labelView.setGravity(Gravity.CENTER);
    // The caption needs a fixed id because other views are placed BELOW it in RelativeLayout
    // rules.
    labelView.setId(1028);

	
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,layout.getId());
    params.addRule(RelativeLayout.BELOW,labelView.getId());

    TextView maxLabel = new TextView(getContext()); 
    maxLabel.setText(getTitle());   
    maxLabel.setTextSize(20);	  
    maxLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    maxLabel.setGravity(Gravity.LEFT);
    maxLabel.setLayoutParams(params);
    maxLabel.setId(1024);

    RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,layout.getId());
    params7.addRule(RelativeLayout.BELOW,labelView.getId());

    TextView minLabel = new TextView(getContext()); 
    minLabel.setText(getTitle());    
    minLabel.setTextSize(20);	  
    minLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    minLabel.setGravity(Gravity.CENTER);
    minLabel.setLayoutParams(params7);
    minLabel.setId(1025);

    RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params3.addRule(RelativeLayout.BELOW,labelView.getId());
    params3.addRule(RelativeLayout.RIGHT_OF,maxLabel.getId());
    params3.addRule(RelativeLayout.LEFT_OF,minLabel.getId());

    SeekBar seekBar = new SeekBar(getContext()); 
    seekBar.setClickable(true);
    seekBar.setFocusable(true);
    seekBar.setFocusableInTouchMode(true);
    seekBar.setMax(maxValue);
    // The float is truncated toward zero, so 49.9 would show as 49.
    seekBar.setProgress((int) progressValue);
    seekBar.setLayoutParams(params3);
    seekBar.setOnSeekBarChangeListener(this);

    // updateLabel must run before setText. Otherwise labelText is still null, and the empty-string
    // concatenation would display the text "null".
    updateLabel(seekBar.getProgress());
    this.labelView.setText(""+this.labelText);
    this.labelView.invalidate();
    layout.addView(labelView);
    layout.addView(seekBar);
    // The id is switched to widget_frame only after every rule that used the temporary id has been
    // built.
    layout.setId(android.R.id.widget_frame);
    return layout;
  }

  @Override
  public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
    progressValue = newValue;
    updateLabel(newValue);
    this.labelView.setText(""+this.labelText);
  }

  @Override
  public void onStartTrackingTouch(SeekBar seek) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seek) {

	// The value is stored as an int under this preference's key. commit writes synchronously on
	// the calling thread.
	int newValue = seek.getProgress();
	SharedPreferences.Editor editor = getEditor();
	editor.putInt(getKey(), newValue);
	editor.commit();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray ta, int index) {

    int defaultValue=PianoConfig.DEFAULT_PERFORMANCE;

    int dValue = (int) ta.getInt(index, defaultValue);

    if (dValue > maxValue) {
      dValue = maxValue;
    } else if (dValue < 0) {
      dValue = 0;
    } else {
      if (dValue % stepSize != 0) {
        dValue = Math.round(((float) dValue) / stepSize) * stepSize;
      }
    }
    return dValue;
  }

  @Override
  protected void onSetInitialValue(boolean restorePersistedValue,
      Object defaultValue) {

    // Read existing value
    int newValue = 0;
    if (restorePersistedValue) {
      newValue = this.getPersistedInt(PianoConfig.DEFAULT_PERFORMANCE);
    } else {
      newValue = (Integer) defaultValue;
    }

    if (!restorePersistedValue) {
      persistInt(newValue);
    }
    progressValue = newValue;

  }

  /**
   * The bands are 0, 1–24, 25–49, 50–74, 75–99 and exactly 100. For example, progress 30 selects
   * "Good Touch Piano Response".
   */
  private void updateLabel(int progress) {
	 String formula = labelText;

	 if(progress==0) formula = "Best Touch Piano Response";
	 else if (progress< 25) formula ="Better Touch Piano Response";
	 else if (progress< 50) formula ="Good Touch Piano Response";
	 else if (progress< 75) formula = "Smooth Display";
	 else if (progress< 100) formula = "Smoother Display";
	 else if (progress== 100) formula = "Smoothest Display";	 		 
	 labelText= formula;
  }

}
