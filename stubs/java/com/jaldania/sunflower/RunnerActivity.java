// Stand-in for the game engine's runner activity (the host program that loads this extension):
// only what the extension's classes use.
package com.jaldania.sunflower;

import android.app.Activity;
import android.os.Bundle;

import com.yoyogames.runner.RunnerJNILib;

public class RunnerActivity extends Activity {

    public static RunnerActivity CurrentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CurrentActivity = this;
        RunnerJNILib.ms_context = this;
    }
}
