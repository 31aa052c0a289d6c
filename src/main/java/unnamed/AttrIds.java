/*
 * Holds attribute-id tables for four styleable groups and, for each group, named positions into
 * its table. Each int[] lists the attribute ids for one group. A constant that shares the group's
 * name prefix gives an entry's zero-based index in that array, so the array requests the values
 * and the constant picks one out. Constants and array order must change together: reordering an
 * array without renumbering its constants makes every lookup read the wrong attribute.
 */
package unnamed;

public final class AttrIds {
    /**
     * Each group numbers its indices from 0 on its own, so equal values in different groups, such
     * as CoordinatorLayout_keylines and CoordinatorLayout_Layout_android_layout_gravity, are
     * unrelated.
     */
    public static final class Styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static final int CoordinatorLayout_Layout_layout_anchor = 1;

        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static final int CoordinatorLayout_Layout_layout_behavior = 3;

        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static final int CoordinatorLayout_Layout_layout_keyline = 6;

        public static final int CoordinatorLayout_keylines = 0;

        public static final int CoordinatorLayout_statusBarBackground = 1;

        public static final int DragSortListView_click_remove_id = 0;

        public static final int DragSortListView_collapsed_height = 1;

        public static final int DragSortListView_drag_enabled = 2;

        public static final int DragSortListView_drag_handle_id = 3;

        public static final int DragSortListView_drag_scroll_start = 4;

        public static final int DragSortListView_drag_start_mode = 5;

        public static final int DragSortListView_drop_animation_duration = 6;

        public static final int DragSortListView_fling_handle_id = 7;

        public static final int DragSortListView_float_alpha = 8;

        public static final int DragSortListView_float_background_color = 9;

        public static final int DragSortListView_max_drag_scroll_speed = 10;

        public static final int DragSortListView_remove_animation_duration = 11;

        public static final int DragSortListView_remove_enabled = 12;

        public static final int DragSortListView_remove_mode = 13;

        public static final int DragSortListView_slide_shuffle_speed = 14;

        public static final int DragSortListView_sort_enabled = 15;

        public static final int DragSortListView_track_drag_sort = 16;

        public static final int DragSortListView_use_default_controller = 17;

        public static final int FontFamilyFont_android_font = 0;

        /**
         * The index follows array position, not declaration order: fontStyle is 2 and fontWeight
         * is 1, so this constant selects the third entry of FontFamilyFont.
         */
        public static final int FontFamilyFont_android_fontStyle = 2;

        public static final int FontFamilyFont_android_fontWeight = 1;

        public static final int FontFamilyFont_font = 3;

        public static final int FontFamilyFont_fontStyle = 4;

        public static final int FontFamilyFont_fontWeight = 5;

        public static final int FontFamily_fontProviderAuthority = 0;

        public static final int FontFamily_fontProviderCerts = 1;

        public static final int FontFamily_fontProviderFetchStrategy = 2;

        public static final int FontFamily_fontProviderFetchTimeout = 3;

        public static final int FontFamily_fontProviderPackage = 4;

        public static final int FontFamily_fontProviderQuery = 5;

        /**
         * Two entries, read through CoordinatorLayout_keylines (0) and
         * CoordinatorLayout_statusBarBackground (1).
         */
        public static final int[] CoordinatorLayout = { 2130968786, 2130968935 };

        /**
         * Seven entries for indices 0 through 6; for example,
         * CoordinatorLayout_Layout_layout_keyline = 6 selects the last one.
         */
        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130968793, 2130968794, 2130968795, 2130968839, 2130968848, 2130968849 };

        /**
         * Eighteen entries, one for each DragSortListView_* constant from 0 to 17; the highest
         * index must stay one less than the length.
         */
        public static final int[] DragSortListView = { 2130968667, 2130968674, 2130968714, 2130968715, 2130968716, 2130968717, 2130968721, 2130968746, 2130968747, 2130968748, 2130968870, 2130968904, 2130968905, 2130968906, 2130968923, 2130968924, 2130969006, 2130969016 };

        public static final int[] FontFamily = { 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756 };

        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968749, 2130968757, 2130968758 };

    }
}
