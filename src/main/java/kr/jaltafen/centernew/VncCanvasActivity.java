package kr.jaltafen.centernew;

import android.app.Activity;

public class VncCanvasActivity extends Activity {
}
