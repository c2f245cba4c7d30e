/*
 * Holds the values shared by the handwriting and drawing screens: the type codes read from the
 * "type" extra, the dialog ids, the pen colour tables and the preference keys for pen size and
 * colour. The two colour arrays are read by index together.
 */
package com.quararex.inote.activity.drawpen;

import com.quararex.inote.R;

/**
 * 手写/画图页面使用到的常量。
 *
 */
public class DrawPenConstants {
    /**
     * PEN and DRAW are the codes for the "type" extra. DrawPenActivity treats a missing value as
     * PEN.
     */
    public static int PEN = 1;

    public static int DRAW = 2;

    ///////////////////////////////dialog/////////////////////////////////////////////
    public static int DIALOG_DELETE = 0;

    /**
     * These ids are passed to showDialog and matched in onCreateDialog. SAVE_NOTE shows the
     * progress dialog and CANCEL_ALERT shows the confirm-discard dialog.
     */
    public static int DIALOG_SAVE_NOTE = 2;

    public static int DIALOG_LOAD_NOTE = 3;

    public static int DIALOG_CANCEL_ALERT = 4;

    ///////////////////////////////手绘////////////////////////////////////////////////

    public final static int[] colorImages = {R.drawable.draw_pen_purple, R.drawable.draw_pen_red, R.drawable.draw_pen_dark, R.drawable.draw_pen_blue, R.drawable.draw_pen_green, R.drawable.draw_pen_yellow};

    /**
     * Each entry lines up by index with colorImages, so index 0 pairs the purple pen image with
     * the purple colour. Both arrays have six entries.
     */
    public final static int[] pensColor = {R.color.purple_pen, R.color.red_pen, R.color.black_pen, R.color.blue_pen, R.color.green_pen, R.color.yellow_pen};

    /**
     * 画笔大小
     */
    public final static String DRAW_PEN_SIZE = "DrawPenSize";

    /**
     * 画笔颜色
     */
    public final static String DRAW_PEN_COLOR = "DrawPenColor";

    /**
     * 手写笔迹大小
     */
    public final static String HANDWRITING_PEN_SIZE = "HandWritingPenSize";

    /**
     * 手写笔迹颜色
     */
    public final static String HANDWRITING_PEN_COLOR = "HandWritingPenColor";

    ///////////////////////////////手绘/////////////////////////////////////////////
    
    public static final String ExtraDrawFile = "ExtraDrawFile";
}
