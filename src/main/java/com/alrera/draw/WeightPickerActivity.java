/*
 * Lets the user pick a brush or text size on a seek bar and returns it to the caller as the
 * "weight" extra, equal to the bar progress plus one. Four preset slots keep their progress values
 * in the default shared preferences under "weight0" to "weight3", and the selected slot's index is
 * kept under "weightpallet". Moving the bar redraws the WeightView preview, updates MainActivity's
 * size button and overwrites the selected slot. Tapping a slot selects it and moves the bar to its
 * stored value. setWeights repaints the slot labels and rings from weightPallet after each change.
 */
package com.alrera.draw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;

public class WeightPickerActivity extends AppCompatActivity {

    AppCompatSeekBar weightBar;
    WeightView weightView;
    TextView weight1;
    TextView weight2;
    TextView weight3;
    TextView weight4;
    /**
     * Progress values (size minus one) of the four preset slots, loaded by setWeightsPallet and
     * indexed by currentPallet.
     */
    int[] weightPallet = new int[4];
    /**
     * Index 0 to 3 of the selected slot; it decides which slot a bar move overwrites.
     */
    int currentPallet;
    AppCompatButton weightNumber;
    SharedPreferences pref;

    @SuppressLint("ApplySharedPref")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences are read before super.onCreate because the theme has to be set before the
        // activity builds its views.
        pref = PreferenceManager.getDefaultSharedPreferences(this);

        if (pref.getBoolean("dark_mode", false)) {
            this.setTheme(R.style.ColorPickerThemeDark);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            this.setTheme(R.style.ColorPickerTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_picker);

        weight1 = findViewById(R.id.weight1);
        weight2 = findViewById(R.id.weight2);
        weight3 = findViewById(R.id.weight3);
        weight4 = findViewById(R.id.weight4);

        currentPallet = pref.getInt("weightpallet", 0);

        weightView = findViewById(R.id.weightView);
        weightBar = findViewById(R.id.weightPicker);
        // A missing extra gives 0, so the bar is asked for progress -1, which SeekBar clamps to 0.
        int currentWeight = getIntent().getIntExtra("currentweight", 0);
        boolean isText = getIntent().getBooleanExtra("isText", false);
        // Progress i stands for size i+1, so text mode covers sizes 1 to 300 and brush mode covers
        // 1 to 100.
        if (isText) weightBar.setMax(299);
        else weightBar.setMax(99);
        weightView.textMode = isText;

        weightBar.setProgress(currentWeight - 1);
        weightView.setPointSize(currentWeight);

        weightNumber = MainActivity.sizeButton;

        weightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar appCompatSeekBar, int i, boolean b) {
                Log.d("paint", "prog" + i);
                weightView.setPointSize(i+1);
                weightNumber.setText(""+(i+1));

                // In text mode, progress under 10 is pushed back to 10 (size 11). setProgress
                // calls this listener again, so the preview and button end on 11 and the slot
                // stores 10.
                if (isText && i < 10) {
                    appCompatSeekBar.setProgress(10);
                    i = 10;
                }

                weightPallet[currentPallet] = i;
                // commit writes synchronously, so the slot value is saved before the next bar
                // change is handled.
                pref.edit().putInt("weight" + currentPallet, i).commit();
                setWeights();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setWeightsPallet();
        setWeights();
    }



    /**
     * Labels show progress plus one with a Pt suffix, e.g. stored 49 reads 50Pt. The ring image is
     * the first child of each label's parent: ring for the selected slot, ring_deselected for the
     * others.
     */
    public void setWeights(){
        weight1.setText((weightPallet[0] +1) + "Pt");
        weight2.setText((weightPallet[1] +1) + "Pt");
        weight3.setText((weightPallet[2] +1) + "Pt");
        weight4.setText((weightPallet[3] +1) + "Pt");

        ((AppCompatImageView)((ViewGroup) weight1.getParent()).getChildAt(0)).setImageResource(currentPallet ==0? R.drawable.ring: R.drawable.ring_deselected);
        ((AppCompatImageView)((ViewGroup) weight2.getParent()).getChildAt(0)).setImageResource(currentPallet ==1? R.drawable.ring: R.drawable.ring_deselected);
        ((AppCompatImageView)((ViewGroup) weight3.getParent()).getChildAt(0)).setImageResource(currentPallet ==2? R.drawable.ring: R.drawable.ring_deselected);
        ((AppCompatImageView)((ViewGroup) weight4.getParent()).getChildAt(0)).setImageResource(currentPallet ==3? R.drawable.ring: R.drawable.ring_deselected);
    }

    public void changeWeightPressed(View view){
        switch (view.getId()){
            case R.id.weight_up:
                // Steps by one. SeekBar clamps the result to 0..max, so stepping past either end
                // leaves the bar unchanged.
                weightBar.setProgress(weightBar.getProgress()+1);
                break;
            case R.id.weight_down:
                weightBar.setProgress(weightBar.getProgress()-1);
                break;
        }
    }

    /**
     * Default progress values of 1, 3, 50 and 100 show as 2, 4, 51 and 101 Pt. In text mode all
     * fit the bar maximum of 299; in brush mode 100 is clamped to 99.
     */
    public void setWeightsPallet() {
        // These keys match those written by the bar listener, so saved slot values replace the
        // defaults.
        weightPallet[0] = pref.getInt("weight" + 0, 1);
        weightPallet[1] = pref.getInt("weight" + 1, 3);
        weightPallet[2] = pref.getInt("weight" + 2, 50);
        weightPallet[3] = pref.getInt("weight" + 3, 100);
    }

    /**
     * Each slot answers to both its layout (l1..l4) and its button (weightbtn1..4). An id not
     * listed keeps the current slot but still saves it and refreshes.
     */
    public void weightButtonPressed(View view) {
        switch (view.getId()) {
            case R.id.l1:
            case R.id.weightbtn1:
                currentPallet = 0;
                break;
            case R.id.l2:
            case R.id.weightbtn2:
                currentPallet = 1;
                break;
            case R.id.l3:
            case R.id.weightbtn3:
                currentPallet = 2;
                break;
            case R.id.l4:
            case R.id.weightbtn4:
                currentPallet = 3;
                break;
        }

        // The stored index is read back in onCreate, so the same slot is selected on the next
        // launch.
        pref.edit().putInt("weightpallet", currentPallet ).commit();

        // Moving the bar may fire the listener, which then writes the same value back into this
        // slot.
        weightBar.setProgress(weightPallet[currentPallet]);

        setWeights();
    }

    /**
     * Goes through the finish override below, so the chosen size is returned.
     */
    public void weightPickerClicked(View view) {
        finish();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Converts progress back to a size, e.g. progress 49 returns 50.
        intent.putExtra("weight", weightBar.getProgress() + 1);
        setResult(RESULT_OK, intent);
        super.finish();//finishing activity
    }
}
