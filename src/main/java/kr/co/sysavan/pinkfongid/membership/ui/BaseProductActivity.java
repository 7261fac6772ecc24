package kr.co.sysavan.pinkfongid.membership.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.membership.MembershipManager;

/**
 * Base of the two product pages: sets the orientation that the caller asked for with the
 * "screen_orientation" extra (true: portrait, else landscape), then the page's layout, so that
 * subclasses can look up their views right after super.onCreate.
 */
public abstract class BaseProductActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    public PinkfongID getPinkfongId() {
        return MembershipManager.getPinkfongId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean vertical = getIntent().getBooleanExtra("screen_orientation", false);
        setRequestedOrientation(vertical ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(getLayoutId());
    }
}
