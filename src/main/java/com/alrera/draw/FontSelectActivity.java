/*
 * Shows the font list and returns the chosen font as an integer result. fontClicked maps the
 * tapped view's id to a number from 0 to 11, puts it in the font extra with RESULT_OK, and closes
 * the activity.
 */
package com.alrera.draw;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**An activity that allows the user to pick a font from a list*/
public class FontSelectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fonts);
    }

    public void fontClicked(View v) {
        // Stays -1 if the tapped view's id is none of the font views.
        int id = -1;
        switch (v.getId()) {
            case R.id.font1:
                id = 1;
                break;
            case R.id.font2:
                id = 2;
                break;
            case R.id.font3:
                id = 3;
                break;
            case R.id.font4:
                id = 4;
                break;
            case R.id.font5:
                id = 5;
                break;
            case R.id.font6:
                id = 6;
                break;
            case R.id.font7:
                id = 7;
                break;
            case R.id.font8:
                id = 8;
                break;
            case R.id.font9:
                id = 9;
                break;
            case R.id.font10:
                id = 10;
                break;
            case R.id.font11:
                id = 11;
                break;
            case R.id.font0:
                // Id 0 has no case in FontManager.getFont(int), so that lookup would get a null
                // path.
                id = 0;
                break;
        }
        Intent hitIntent = new Intent();
        hitIntent.putExtra("font", id);
        // The number goes back to the activity that started this one for a result.
        setResult(RESULT_OK, hitIntent);
        finish();
    }
}
