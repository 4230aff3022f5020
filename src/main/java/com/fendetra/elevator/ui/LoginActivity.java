/*
 * Builds a one-screen native page in code: a frame layout holding a single large black text line.
 * Tapping the text sets a result carrying a "respond" extra and closes the activity, handing that
 * value back to the caller that started it for a result.
 */
package com.fendetra.elevator.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fendetra.elevator.ElevatorModule;

public class LoginActivity extends Activity{



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout layout = new FrameLayout(this);
        TextView text = new TextView(this);
        text.setTextColor(Color.BLACK);
        text.setTextSize(30);
        text.setText("点击我将返回 并携带参数返回");
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,300);
        layout.addView(text,params);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("respond","我是原生页面");
                // The result code is the module's REQUEST_CODE constant, so the caller has to
                // match on that value to read the extra.
                setResult(ElevatorModule.REQUEST_CODE,intent);
                finish();
            }
        });

        setContentView(layout);
    }
}
