/*
 * Collects a report or blacklist reason and returns it to the caller as an activity result.
 * onCreate reads the reported user, post and room and two flags from the launching intent's
 * extras. Choosing a reason radio button copies its label into an editable message box and hides
 * the choices. sendButtonClicked returns the message plus only the extras that were present or
 * set, under result code ActivityIDs.REPORT_OK, and finishes.
 */
package com.alrera.draw;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alrera.draw.ui.ProfileChipView;

public class ReportActivity extends AppCompatActivity {

    String reportedUser, reporterUID, reportedPost;
    boolean includeChatLog, toBlacklistUser;
    int reportedRoom;
    EditText messageBox;
    RadioGroup rg;
    ProfileChipView profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle. Missing keys fall back to null, -1 or false, which sendButtonClicked treats as
        // absent.
        reportedUser = getIntent().getExtras().getString("rptuid", null);
        reporterUID = getIntent().getExtras().getString("uid", null);
        reportedPost = getIntent().getExtras().getString("pname", null);
        reportedRoom = getIntent().getExtras().getInt("rproom", -1);
        includeChatLog = getIntent().getExtras().getBoolean("chtlg", false);
        toBlacklistUser = getIntent().getExtras().getBoolean("blacklst", false);
        setContentView(R.layout.activity_report);
        rg = findViewById(R.id.reasonGroup);
        messageBox = findViewById(R.id.reportMessageBox);
        profile = findViewById(R.id.profile);

        if (toBlacklistUser) {
            setTitle(R.string.blacklist_reason);
        }

        if (reportedUser != null) {
            Log.d("draw5", "SETID:" + reportedUser);
            profile.setProfileID(reportedUser, this);
        }
        // The message box appears only after a reason is chosen; it is prefilled with the button's
        // label, which the user can edit before sending.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                messageBox.setVisibility(View.VISIBLE);
                messageBox.setText(((RadioButton) findViewById(checkedId)).getText().toString());
                rg.setVisibility(View.GONE);
            }
        });
    }

    public void sendButtonClicked(View view) {
        Intent resultData = new Intent();
        // The message is put in the result as it stands; nothing here checks that a reason was
        // picked.
        resultData.putExtra("com", messageBox.getText().toString());
        if (reportedUser != null) {
            resultData.putExtra("rptuid", reportedUser);
        }
        if (reportedPost != null) {
            resultData.putExtra("rppost", reportedPost);
        }
        if (toBlacklistUser) {
            resultData.putExtra("blacklst", true);
        }
        // -1 is the absent marker set in onCreate, so a room ID of -1 is never returned.
        if (reportedRoom != -1) {
            resultData.putExtra("rproom", reportedRoom);
        }

        if (includeChatLog) {
            resultData.putExtra("chtlg", true);
        }
        setResult(ActivityIDs.REPORT_OK, resultData);
        finish();
    }
}
