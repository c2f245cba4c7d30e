/*
 * Builds a fixed popup layout in the constructor. The layout has a coloured header with an icon
 * and title, a scrolling content area with two grey section labels, and a detail row of three text
 * lines beside a row of small bitmaps with a random number label. Below these sit a banner image
 * and a bar with two buttons, each half the screen width. Images come from asset files named in
 * the strings table, and a failed asset read leaves the image empty instead of stopping
 * construction. loadPage later swaps the content area for a WebView tied to the listener message,
 * and destroy releases that WebView.
 */
package cn.jpush.android.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.jpush.android.ui.JsBridge;
import cn.jpush.android.ui.WebClient;
import cn.jpush.android.util.Logger;

import java.io.IOException;
import java.util.Random;

public final class PopupView extends LinearLayout {
    /**
     * Table of 12 entries filled by the static initializer, holding asset names, label texts and
     * the WebView settings strings, all used by index.
     */
    private static final String[] strings;
    private Context context;
    /**
     * Pixels per density-independent unit; it scales only the banner size.
     */
    private float density;
    private LinearLayout buttonBar;
    private LinearLayout headerBar;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout;
    private LinearLayout imageContainer;
    private LinearLayout rootLayout;
    private Button leftButton;
    private Button rightButton;
    private TextView dateView;
    private TextView nameView;
    private TextView sizeView;
    private TextView headerText;
    private TextView footerText;
    private TextView footerLabel;
    private TextView titleView;
    /**
     * Screen width in pixels; each button takes half of it.
     */
    private int screenWidth;
    /**
     * Both bitmaps come from assets in the constructor and stay null when loading fails.
     */
    private Bitmap markerBitmap;
    private Bitmap fillerBitmap;
    /**
     * Index into layoutPattern, drawn at random once in the constructor before the image row is
     * built.
     */
    private int patternIndex;
    /**
     * Handed to JsBridge and WebClient in loadPage, so page events reach this message.
     */
    private BaseMessage listener;
    /**
     * Stays null until loadPage runs.
     */
    private WebView webView;
    private ScrollView scrollView;
    ImageView iconView;
    ImageView bannerView;
    Bitmap iconOn;
    Bitmap iconOff;
    /**
     * Each pair chooses the last two images of the row: 0 means the filler bitmap and any other
     * value means the marker bitmap. For example, {0, 1} gives filler then marker.
     */
    int[][] layoutPattern = {new int[]{0, 0}, new int[]{1, 1}, new int[]{0, 1}};
    /**
     * Created with a reference to this view in the constructor.
     */
    Handler handler;

    /**
     * Sets the click listener on the right button, which is the button loadPage keeps visible.
     */
    public final void setRightButtonListener(OnClickListener l) {
        if (rightButton != null) {
            rightButton.setOnClickListener(l);
        }
    }

    /**
     * Adds a centred horizontal row to the container. The row has three filler images when the
     * filler bitmap loaded, then two images chosen by the current pattern. A number label goes
     * under the row. With patternIndex 2 the row reads filler, filler, filler, filler, marker. If
     * the filler bitmap is null, the three leading images are skipped, and any pattern slot of 0
     * gets an image view with no picture.
     */
    private void addImageRow(LinearLayout container) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity(Gravity.CENTER);
        container.addView(rowLayout, lp);
        if (fillerBitmap != null) {
            for (int i = 0; i < 3; i++) {
                ImageView imageView = new ImageView(context);
                imageView.setImageBitmap(fillerBitmap);
                rowLayout.addView(imageView, lp);
            }
        }
        int[] pattern = layoutPattern[patternIndex];
        if (pattern.length == 2) {
            ImageView leftImage = new ImageView(context);
            leftImage.setImageBitmap(pattern[0] == 0 ? fillerBitmap : markerBitmap);
            rowLayout.addView(leftImage, lp);
            ImageView rightImage = new ImageView(context);
            rightImage.setImageBitmap(pattern[1] == 0 ? fillerBitmap : markerBitmap);
            rowLayout.addView(rightImage, lp);
        } else {
            for (int i = 0; i < 2; i++) {
                ImageView markerImage = new ImageView(context);
                markerImage.setImageBitmap(markerBitmap);
                rowLayout.addView(markerImage, lp);
            }
        }
        // nextInt(2000) returns 0 to 1999, so the label shows a number from 200 to 2199 followed
        // by strings[0]. A draw of 0 shows 200.
        Random random = new Random();
        TextView sizeLabel = new TextView(context);
        sizeLabel.setPadding(10, 5, 5, 5);
        sizeLabel.setTextSize(15.0f);
        sizeLabel.setText(new StringBuilder(String.valueOf(random.nextInt(2000) + 200)).append(strings[0]).toString());
        container.addView(sizeLabel, lp);
    }

    /**
     * Does nothing unless loadPage has created a WebView.
     */
    public final void destroy() {
        if (webView != null) {
            webView.destroy();
        }
    }

    public final void loadPage(String url, boolean showHeader, boolean enableJs) {
        new StringBuilder(strings[3]).append(url).toString();
        Logger.drain();
        // The constructor always sets contentLayout, so this guard matters only during
        // construction. The header bar is hidden whenever the page replaces the content.
        if (contentLayout != null) {
            headerBar.setVisibility(View.GONE);
            // Removes every section the constructor built inside the scroll area. The page is then
            // the only content.
            contentLayout.removeAllViews();
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.weight = 1.0f;
            webView = new WebView(context);
            // The cache is cleared and LOAD_NO_CACHE is set, so each load fetches the page fresh.
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(enableJs);
            webView.getSettings().setDefaultTextEncodingName(strings[2]);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // The bridge object is exposed to page scripts under the name strings[1], and only
            // when JavaScript is enabled for this page.
            if (enableJs) {
                webView.addJavascriptInterface(new JsBridge(context, listener), strings[1]);
            }
            webView.setWebViewClient(new WebClient(listener));
            webView.loadUrl(url);
            webView.requestFocus();
            contentLayout.addView(webView, lp);
            // While a page shows, only the right button remains, and its listener comes from
            // setRightButtonListener.
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public PopupView(Context ctx, BaseMessage listener) {
        super(ctx, null);
        this.fillerBitmap = null;
        this.markerBitmap = null;
        this.patternIndex = 0;
        // PopupHandler receives this view before the context and the other fields are assigned.
        this.handler = new PopupHandler(this);
        Logger.drain();
        context = ctx;
        this.listener = listener;
        // Width and density are read once, so the layout does not follow later configuration
        // changes.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        density = context.getResources().getDisplayMetrics().density;
        // Both bitmaps share one try block. If the first open throws, the second is never
        // attempted and both stay null. If only the second throws, the filler bitmap is kept.
        try {
            fillerBitmap = BitmapFactory.decodeStream(context.getAssets().open(strings[9]));
            markerBitmap = BitmapFactory.decodeStream(context.getAssets().open(strings[6]));
        } catch (IOException e) {
        }
        // The pattern is fixed for the life of this view, and addImageRow reads it below.
        patternIndex = new Random().nextInt(layoutPattern.length);
        // The same full-size parameters serve this view and the root layout that holds everything
        // else.
        LayoutParams fillParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(fillParams);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(5, 5, 5, 5);
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(1, 1, 1, 1);
        rootLayout.setBackgroundColor(Color.rgb(117, 117, 117));
        addView(rootLayout, fillParams);
        // The header height of 75 and the 72 by 72 icon are raw pixels, not scaled by density.
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, 75);
        headerBar = new LinearLayout(context);
        headerBar.setBackgroundColor(Color.rgb(0, 160, 200));
        headerBar.setPadding(5, 5, 5, 5);
        headerBar.setOrientation(LinearLayout.HORIZONTAL);
        headerBar.setGravity(Gravity.CENTER);
        rootLayout.addView(headerBar, headerParams);
        LayoutParams iconParams = new LayoutParams(72, 72);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_XY);
        // A missing or unreadable icon asset leaves the icon view empty and construction
        // continues.
        try {
            Bitmap icon = BitmapFactory.decodeStream(context.getAssets().open(strings[7]));
            if (icon != null) {
                iconView.setImageBitmap(icon);
            }
        } catch (IOException e) {
        }
        headerBar.addView(iconView, iconParams);
        LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        titleView = new TextView(context);
        titleView.setMaxEms(10);
        titleView.setMaxLines(1);
        titleView.setSingleLine(true);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(15, 0, 0, 0);
        titleView.setTextSize(20.0f);
        headerBar.addView(titleView, titleParams);
        // Weight 1 lets the scroll area take the height left between the header bar and the button
        // bar.
        LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollView = new ScrollView(context);
        scrollParams.weight = 1.0f;
        rootLayout.addView(scrollView, scrollParams);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout, contentParams);
        // Shared by both grey section labels, each placed 1 pixel below the view before it.
        LayoutParams labelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 1, 0, 0);
        headerText = new TextView(context);
        headerText.setPadding(20, 5, 0, 5);
        headerText.setBackgroundColor(Color.rgb(229, 229, 229));
        headerText.setText(strings[4]);
        headerText.setTextColor(Color.BLACK);
        headerText.setTextSize(15.0f);
        contentLayout.addView(headerText, labelParams);
        LayoutParams detailParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        detailParams.setMargins(0, 1, 0, 0);
        LinearLayout detailRow = new LinearLayout(context);
        detailRow.setBackgroundColor(Color.rgb(247, 248, 249));
        detailRow.setGravity(Gravity.CENTER);
        contentLayout.addView(detailRow, detailParams);
        // One set of parameters is reused for the three text lines stacked in the info panel.
        LayoutParams infoLineParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams infoPanelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoPanelParams.weight = 1.0f;
        LinearLayout infoPanel = new LinearLayout(context);
        infoPanel.setOrientation(LinearLayout.VERTICAL);
        detailRow.addView(infoPanel, infoPanelParams);
        dateView = new TextView(context);
        dateView.setPadding(20, 10, 5, 5);
        dateView.setTextColor(Color.BLACK);
        dateView.setTextSize(12.0f);
        infoPanel.addView(dateView, infoLineParams);
        nameView = new TextView(context);
        nameView.setPadding(20, 5, 5, 5);
        nameView.setTextColor(Color.BLACK);
        nameView.setTextSize(12.0f);
        infoPanel.addView(nameView, infoLineParams);
        sizeView = new TextView(context);
        sizeView.setPadding(20, 5, 5, 10);
        sizeView.setTextColor(Color.BLACK);
        sizeView.setTextSize(12.0f);
        infoPanel.addView(sizeView, infoLineParams);
        // imageParams never gets a weight; the next line sets infoPanelParams again. The info
        // panel therefore takes the spare width of the detail row.
        LayoutParams imageParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoPanelParams.weight = 1.0f;
        imageContainer = new LinearLayout(context);
        imageContainer.setOrientation(LinearLayout.VERTICAL);
        imageContainer.setGravity(Gravity.CENTER);
        // The 100 pixel right padding keeps the image column away from the right edge.
        imageContainer.setPadding(0, 0, 100, 0);
        detailRow.addView(imageContainer, imageParams);
        // Must come after patternIndex and both bitmaps are set, because addImageRow reads them.
        addImageRow(imageContainer);
        footerLabel = new TextView(context);
        footerLabel.setBackgroundColor(Color.rgb(229, 229, 229));
        // This call sizes headerText again, so footerLabel keeps the default TextView size.
        headerText.setTextSize(15.0f);
        footerLabel.setPadding(20, 5, 5, 5);
        footerLabel.setTextColor(Color.BLACK);
        footerLabel.setText(strings[8]);
        contentLayout.addView(footerLabel, labelParams);
        LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        footerParams.setMargins(0, 1, 0, 0);
        footerText = new TextView(context);
        footerText.setBackgroundColor(Color.rgb(247, 248, 249));
        footerText.setTextSize(12.0f);
        footerText.setPadding(20, 20, 20, 20);
        footerText.setTextColor(Color.BLACK);
        contentLayout.addView(footerText, footerParams);
        LayoutParams bottomParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLayout = new LinearLayout(context);
        bottomLayout.setOrientation(LinearLayout.VERTICAL);
        bottomLayout.setGravity(Gravity.CENTER);
        bottomLayout.setPadding(0, 20, 0, 0);
        contentLayout.addView(bottomLayout, bottomParams);
        // The banner is 220 by 300 density-independent units. At density 2.0 that is 440 by 600
        // pixels.
        LayoutParams bannerParams = new LayoutParams((int) (density * 220.0f), (int) (density * 300.0f));
        bannerView = new ImageView(context);
        bannerView.setScaleType(ImageView.ScaleType.FIT_XY);
        try {
            // Like the icon, a failed banner read only leaves the image view empty.
            Bitmap banner = BitmapFactory.decodeStream(context.getAssets().open(strings[5]));
            if (banner != null) {
                bannerView.setImageBitmap(banner);
            }
        } catch (IOException e) {
        }
        bottomLayout.addView(bannerView, bannerParams);
        LayoutParams buttonBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonBar = new LinearLayout(context);
        buttonBar.setBackgroundColor(Color.rgb(0, 160, 200));
        buttonBar.setPadding(5, 5, 5, 5);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        buttonBar.setGravity(Gravity.CENTER);
        rootLayout.addView(buttonBar, buttonBarParams);
        // Both buttons share these parameters. On a screen 1080 pixels wide each is 540 pixels,
        // before the bar's 5 pixel padding.
        LayoutParams buttonParams = new LayoutParams(screenWidth / 2, LayoutParams.WRAP_CONTENT);
        leftButton = new Button(context);
        // The left label is strings[11] and the right label is strings[10]. loadPage later hides
        // the left button.
        leftButton.setText(strings[11]);
        buttonBar.addView(leftButton, buttonParams);
        rightButton = new Button(context);
        rightButton.setText(strings[10]);
        buttonBar.addView(rightButton, buttonParams);
    }

    // Decodes the XOR-obfuscated string table.
    static {
        // Fills the 12 slots with a state machine. State -1 stores slot 0, each state k stores
        // slot k+1, and state 10 stores slot 11 and publishes the array to strings. Each character
        // is combined by ^ with one of five keys picked by its position modulo 5, one character
        // per pass, and the finished array is interned when pos reaches the length.
        String[] decoded = new String[12];
        int index = 0;
        String encoded = "";
        int state = -1;
        outer: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int skipDecode;
            if (length <= 1) {
                skipDecode = 0;
            } else {
                skipDecode = 1;
            }
            while (true) {
                if (skipDecode == 0) {
                    int keyIndex = pos;
                    char[] target = chars;
                    while (true) {
                        char c = target[pos];
                        char key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = '6';
                                break;
                            case 1:
                                key = 'I';
                                break;
                            case 2:
                                key = ';';
                                break;
                            case 3:
                                key = ')';
                                break;
                            default:
                                key = '#';
                                break;
                        }
                        target[pos] = (char) (key ^ c);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        target = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    skipDecode = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            state = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            state = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            state = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            state = 4;
                            continue outer;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            state = 5;
                            continue outer;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            state = 6;
                            continue outer;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            state = 7;
                            continue outer;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            state = 8;
                            continue outer;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            state = 9;
                            continue outer;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            state = 10;
                            continue outer;
                        case 10:
                            decoded[index] = value;
                            strings = decoded;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            state = 0;
                            continue outer;
                    }
                }
                skipDecode = 0;
            }
        }
    }
}
