// Stand-in for the first screen of the app that this activation screen guards: that app is outside this project.
package cn.i4.mobile.ui.activity;

import android.app.Activity;

public class LaunchActivity extends Activity {
}
