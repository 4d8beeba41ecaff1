/*
 * Builds link buttons in code and adds them to a vertical container supplied by the caller.
 * addUpdatesPrompt adds a one-time prompt card with open and dismiss buttons, and addLinkRow
 * appends a row of three equal-width buttons for the repository, channel and chat. Text comes
 * from tr, and colors follow the dark flag the caller passes, which systemDark can derive from the
 * night mode bits. Every button opens its link through open, which shows a toast when the link
 * cannot be opened. Telegram buttons carry a Plane icon drawn from a path on a 24-unit grid.
 */
package io.github.torratia.settingslayout;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Кнопки-ссылки на репозиторий GitHub, канал и чат в Telegram.
 * Вся разметка создаётся кодом, без ресурсов приложения.
 */
final class CommunityLinks {
    /**
     * Fill of the circle behind the Plane icon.
     */
    private static final int TELEGRAM = 0xFF229ED9;
    /**
     * Text colors of Telegram buttons on light and dark panels; the other buttons use the neutral
     * colors chosen in chip.
     */
    private static final int LIGHT_ACCENT = 0xFF004C78;
    private static final int DARK_ACCENT = 0xFFA4DDFF;
    /**
     * Preferences file and key that remember the prompt; changing either makes the prompt appear
     * once more.
     */
    private static final String PREFS = "hyperos_lab_community";
    private static final String PROMPT_SHOWN = "update_channel_prompt_v1";
    private static final String CHANNEL = "https://t.me/example_updates";
    private static final String CHAT = "https://t.me/example_chat";

    private CommunityLinks() {}

    static boolean systemDark(Activity host) {
        // Only the night bits of uiMode are compared, so other mode bits do not affect the result.
        int mode = host.getResources().getConfiguration().uiMode;
        return (mode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Один раз предлагает открыть канал обновлений. */
    static void addUpdatesPrompt(Activity host, LinearLayout parent, boolean dark) {
        final SharedPreferences prefs = host.getSharedPreferences(PREFS,
                Activity.MODE_PRIVATE);
        // Once the key is true the prompt never returns, whether or not a button was tapped,
        // because the key is written as soon as the card is added.
        if (prefs.getBoolean(PROMPT_SHOWN, false)) return;

        final LinearLayout box = new LinearLayout(host);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(host, 12), dp(host, 10), dp(host, 12), dp(host, 8));
        box.setBackground(panel(host, dark ? 0xFF142B43 : 0xFFE7F4FF,
                dark ? 0xFF28587A : 0xFFB3D8F5, 16));

        TextView title = new TextView(host);
        title.setText(tr(host, "Обновления в Telegram",
                "Get updates on Telegram"));
        title.setTextSize(15);
        title.setTextColor(dark ? 0xFFEDF8FF : 0xFF182B41);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setAccessibilityHeading(true);
        box.addView(title);

        LinearLayout actions = row(host);
        Button follow = chip(host, tr(host, "Открыть канал", "Open channel"),
                tr(host, "Открыть канал HyperOS Lab в Telegram",
                "Open the HyperOS Lab Telegram channel"), true, dark);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // The card is removed before the link opens; the flag was already saved, so the
                // card will not come back.
                parent.removeView(box);
                open(host, CHANNEL);
            }
        });
        actions.addView(follow, slot(host, 0));
        Button skip = chip(host, tr(host, "Не сейчас", "Not now"), null,
                false, dark);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { parent.removeView(box); }
        });
        actions.addView(skip, slot(host, 6));
        box.addView(actions);

        // Full width, with the height of its content.
        LinearLayout.LayoutParams boxLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        boxLayout.topMargin = dp(host, 10);
        parent.addView(box, boxLayout);
        // apply saves asynchronously; the flag records that the card was shown, not that it was
        // answered.
        prefs.edit().putBoolean(PROMPT_SHOWN, true).apply();
    }

    /**
     * repo is opened exactly as given; each tap sends a new view intent.
     */
    static void addLinkRow(Activity host, LinearLayout parent, final String repo,
            boolean dark) {
        LinearLayout actions = row(host);
        Button github = chip(host, "GitHub",
                tr(host, "Репозиторий GitHub", "GitHub repository"),
                false, dark);
        github.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { open(host, repo); }
        });
        actions.addView(github, slot(host, 0));

        Button channel = chip(host, tr(host, "Канал", "Channel"),
                tr(host, "Канал обновлений HyperOS Lab в Telegram",
                "HyperOS Lab updates channel on Telegram"), true, dark);
        channel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { open(host, CHANNEL); }
        });
        actions.addView(channel, slot(host, 6));

        Button chat = chip(host, tr(host, "Чат", "Chat"),
                tr(host, "Чат HyperOS Lab в Telegram", "HyperOS Lab discussion chat on Telegram"),
                true, dark);
        chat.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { open(host, CHAT); }
        });
        actions.addView(chat, slot(host, 6));

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(host, 9);
        parent.addView(actions, layout);
    }

    private static LinearLayout row(Activity host) {
        LinearLayout actions = new LinearLayout(host);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        return actions;
    }

    private static LinearLayout.LayoutParams slot(Activity host,
            int startDp) {
        // Width 0 with weight 1 shares the row evenly among the buttons; startDp is the gap before
        // this button, 0 for the first.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        layout.setMarginStart(dp(host, startDp));
        return layout;
    }

    private static Button chip(Activity host, String text, String description,
            boolean telegram, boolean dark) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setText(text);
        if (description != null) {
            button.setContentDescription(description);
        }
        button.setTextSize(13);
        button.setTextColor(telegram ? dark ? DARK_ACCENT : LIGHT_ACCENT
                : dark ? 0xFFECF4FF : 0xFF182B41);
        button.setLetterSpacing(0);
        button.setGravity(Gravity.CENTER);
        // TextView and View keep separate minimum sizes, so both setters are called for width and
        // for height to make the 48 dp touch height hold.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(host, 48));
        button.setMinimumHeight(dp(host, 48));
        button.setPadding(dp(host, 5), dp(host, 3), dp(host, 5), dp(host, 3));
        // Removing the state list animator keeps the button flat when pressed instead of rising
        // with elevation.
        button.setStateListAnimator(null);
        GradientDrawable fill = panel(host,
                dark ? 0xFF1A314A : 0xFFF4F9FE,
                dark ? 0xFF305579 : 0xFFBFD6EB, 12);
        // The press ripple is a translucent accent color drawn over the rounded panel.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                dark ? 0x3394CFFF : 0x33229ED9), fill, null));
        if (telegram) {
            // The icon is 18 dp square and is set as the relative start drawable, so it moves to
            // the right side in right-to-left layouts.
            Plane plane = new Plane(dp(host, 18));
            button.setCompoundDrawablePadding(dp(host, 3));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(plane, null,
                    null, null);
        }
        return button;
    }

    private static void open(Activity host, String url) {
        try {
            // If no app can handle the view intent, or starting it is refused, a short toast
            // appears instead.
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(host, tr(host,
                    "Не удалось открыть ссылку",
                    "Couldn't open the link"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private static GradientDrawable panel(Activity host, int fill, int stroke,
            int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(host, radius));
        shape.setStroke(dp(host, 1), stroke);
        return shape;
    }

    private static String tr(Activity host, String ru, String en) {
        // Only the first locale in the list is consulted; any language other than Russian gets the
        // English text.
        String language = host.getResources().getConfiguration().getLocales()
                .get(0).getLanguage();
        return "ru".equals(language) ? ru : en;
    }

    private static int dp(Activity host, int value) {
        // Rounds density-scaled pixels; for example 12 dp at density 2.75 gives 33 px.
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a filled circle with a white path over it, both in 24-unit coordinates scaled to the
     * bounds, using one shared paint.
     */
    private static final class Plane extends Drawable {
        private final int size;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shape = new Path();
        /**
         * Stored separately because setColor also replaces the paint's alpha, so draw applies it
         * again after every color change.
         */
        private int alpha = 255;

        Plane(int size) {
            this.size = size;
            shape.moveTo(5.1f, 11.6f);
            shape.lineTo(17.5f, 6.7f);
            shape.quadTo(18.4f, 6.4f, 18.2f, 7.5f);
            shape.lineTo(16.2f, 17.1f);
            shape.quadTo(16f, 18f, 15.3f, 17.5f);
            shape.lineTo(12.2f, 15.3f);
            shape.lineTo(10.7f, 16.8f);
            shape.lineTo(10.8f, 13.9f);
            shape.lineTo(16f, 9.2f);
            shape.lineTo(9.4f, 13.2f);
            shape.lineTo(5.3f, 12.1f);
            shape.quadTo(4.6f, 11.9f, 5.1f, 11.6f);
            shape.close();
        }

        @Override
        public int getIntrinsicWidth() { return size; }

        @Override
        public int getIntrinsicHeight() { return size; }

        @Override
        public void draw(Canvas canvas) {
            Rect box = getBounds();
            // Empty bounds draw nothing, which avoids scaling the canvas to zero.
            if (box.isEmpty()) return;
            int saved = canvas.save();
            canvas.translate(box.left, box.top);
            // For example, 18 by 18 px bounds scale by 0.75, so the circle of radius 11 is drawn
            // at 8.25 px.
            canvas.scale(box.width() / 24f, box.height() / 24f);
            paint.setColor(TELEGRAM);
            paint.setAlpha(alpha);
            canvas.drawCircle(12f, 12f, 11f, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(alpha);
            canvas.drawPath(shape, paint);
            canvas.restoreToCount(saved);
        }

        @Override public void setAlpha(int value) {
            alpha = value; invalidateSelf();
        }
        @Override public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter); invalidateSelf();
        }
        /**
         * Reported as translucent because the corners outside the circle stay transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
