/*
 * The module's own launcher screen, built in code: the one-time prompt for the updates channel
 * and the repository, channel and chat buttons. It reads no module resources, so it looks the
 * same in any host.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public final class MainActivity extends Activity {
    static final String REPO = "https://github.com/example/settings-layout";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean dark = CommunityLinks.systemDark(this);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);
        CommunityLinks.addUpdatesPrompt(this, box, dark);
        CommunityLinks.addLinkRow(this, box, REPO, dark);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(dark ? 0xFF000000 : 0xFFF7F7F7);
        scroll.addView(box);
        setContentView(scroll);
    }
}
