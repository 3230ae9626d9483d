/*
 * Lets the user edit a four-slot color palette and returns the chosen color to the caller. The
 * slot colors and the selected slot persist in the activity's private preferences. Every picker
 * change overwrites the selected slot and its stored entry, then redraws the swatches. Selecting a
 * swatch moves the picker to that slot's color, and finishing sends back the picker color together
 * with the id received at launch.
 */
package com.alrera.draw;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends AppCompatActivity {
    ImageView color1;
    ImageView color2;
    ImageView color3;
    ImageView color4;
    /**
     * Value read from the "colorid" extra and handed back unchanged in the result.
     */
    int colorID;
    int[] colorPallet = new int[4];
    /**
     * Index 0 to 3 of the selected palette slot, saved under the key "pallet".
     */
    int currentPallet;
    ColorPicker picker;
    SharedPreferences pref;
    final int BLACK = Color.parseColor("#212121");
    final int BLUE = Color.parseColor("#2196F3");
    final int GREEN = Color.parseColor("#4CAF50");
    final int RED = Color.parseColor("#F44336");

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);
        this.pref = getPreferences(MODE_PRIVATE);
        this.currentPallet = this.pref.getInt("pallet", 0);
        this.color1 = findViewById(R.id.color1);
        this.color2 = findViewById(R.id.color2);
        this.color3 = findViewById(R.id.color3);
        this.color4 = findViewById(R.id.color4);
        // The launching intent must carry extras holding "colorid" and "currentcolor"; when
        // getExtras() returns null, this line throws.
        this.colorID = getIntent().getExtras().getInt("colorid");
        this.picker = findViewById(R.id.picker);
        SVBar svBar = findViewById(R.id.svbar);
        OpacityBar opacityBar = findViewById(R.id.opacitybar);
        this.picker.addSVBar(svBar);
        this.picker.addOpacityBar(opacityBar);
        this.picker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            public void onColorChanged(int color) {
                // Slot i is stored under "color" + i, so slot 2 is saved as "color2", the key
                // setColorPallet reads.
                ColorPickerActivity.this.colorPallet[ColorPickerActivity.this.currentPallet] = color;
                ColorPickerActivity.this.pref.edit().putInt("color" + ColorPickerActivity.this.currentPallet, color).apply();
                ColorPickerActivity.this.setColors();
            }
        });
        this.picker.setColor(getIntent().getExtras().getInt("currentcolor"));
        this.picker.setShowOldCenterColor(false);
        // The palette is loaded from preferences before the first setColors call, which reads
        // every slot.
        setColorPallet();
        setColors();
    }

    /**
     * Tints each swatch with its slot color and gives the selected slot's parent the circle
     * background and the others the blue ring. With slot 2 selected, only color3's parent shows
     * the circle.
     */
    public void setColors() {
        this.color1.setColorFilter(this.colorPallet[0]);
        this.color2.setColorFilter(this.colorPallet[1]);
        this.color3.setColorFilter(this.colorPallet[2]);
        this.color4.setColorFilter(this.colorPallet[3]);
        ((ViewGroup) this.color1.getParent()).setBackgroundResource(this.currentPallet == 0 ? R.drawable.circle : R.drawable.ring_blue);
        ((ViewGroup) this.color2.getParent()).setBackgroundResource(this.currentPallet == 1 ? R.drawable.circle : R.drawable.ring_blue);
        ((ViewGroup) this.color3.getParent()).setBackgroundResource(this.currentPallet == 2 ? R.drawable.circle : R.drawable.ring_blue);
        ((ViewGroup) this.color4.getParent()).setBackgroundResource(this.currentPallet != 3 ? R.drawable.ring_blue : R.drawable.circle);
    }

    public void setColorPallet() {
        // Unset slots fall back to black, blue, green and red in that order, so a fresh install
        // shows those four.
        this.colorPallet[0] = this.pref.getInt("color0", BLACK);
        this.colorPallet[1] = this.pref.getInt("color1", BLUE);
        this.colorPallet[2] = this.pref.getInt("color2", GREEN);
        this.colorPallet[3] = this.pref.getInt("color3", RED);
    }

    public void colorButtonPressed(View view) {
        // A view with none of these ids leaves the selected slot unchanged, but the slot is still
        // saved and its color reapplied.
        switch (view.getId()) {
            case R.id.color1:
                this.currentPallet = 0;
                break;
            case R.id.color2:
                this.currentPallet = 1;
                break;
            case R.id.color3:
                this.currentPallet = 2;
                break;
            case R.id.color4:
                this.currentPallet = 3;
                break;
        }
        this.pref.edit().putInt("pallet", this.currentPallet).apply();
        this.picker.setColor(this.colorPallet[this.currentPallet]);
    }

    public void finishButtonClicked(View view) {
        finish();
    }

    /**
     * Overridden so back navigation also returns the current color.
     */
    public void finish() {
        Intent data = new Intent();
        data.putExtra("color", this.picker.getColor());
        data.putExtra("colorid", this.colorID);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
