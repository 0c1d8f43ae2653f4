package jp.co.belvedex.picker;

public final class R {
    public static final class attr {
        public static final int scrollOrientation=0x7f010004;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080000;
        public static final int activity_vertical_margin=0x7f080001;
        public static final int one_dip=0x7f080002;
        public static final int one_sp=0x7f080003;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f02002c;
        public static final int picker_content_bg=0x7f020040;
        public static final int picker_content_fg=0x7f020041;
        public static final int picker_frame_bg=0x7f020042;
        public static final int picker_lens=0x7f020043;
        public static final int picker_separater=0x7f020044;
    }
    public static final class id {
        public static final int horizontal=0x7f0d0003;
        public static final int picker=0x7f0d0018;
        public static final int picker_button=0x7f0d0019;
        public static final int vertical=0x7f0d0004;
    }
    public static final class layout {
        public static final int activity_main=0x7f030005;
    }
    public static final class string {
        public static final int action_settings=0x7f06001e;
        public static final int app_name=0x7f060000;
        public static final int format_label_column_day=0x7f060021;
        public static final int format_label_column_hour=0x7f060022;
        public static final int format_label_column_minute=0x7f060023;
        public static final int format_label_column_month=0x7f060020;
        public static final int format_label_column_second=0x7f060024;
        public static final int format_label_column_year=0x7f06001f;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070001;
        public static final int AppTheme=0x7f070002;
    }
    public static final class styleable {
        /** Attributes that can be used with a ListView.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ListView_scrollOrientation jp.co.belvedex.picker:scrollOrientation}</code></td><td></td></tr>
           </table>
           @see #ListView_scrollOrientation
         */
        public static final int[] ListView = {
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link jp.co.belvedex.picker.R.attr#scrollOrientation}
          attribute's value can be found in the {@link #ListView} array.

          @attr name jp.co.belvedex.picker:scrollOrientation
        */
        public static final int ListView_scrollOrientation = 0;
    };
}
