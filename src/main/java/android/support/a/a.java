/*
 * Holds integer resource identifiers, grouped into nested classes by resource kind: dimensions,
 * integers, strings, colors, drawables, view ids, styleable attribute data and layouts. Nothing
 * here runs any logic. The scalar fields are static final ints with constant initializers, so Java
 * copies their values into every class that uses them. Changing a value here therefore does not
 * reach code built against the old value until that code is rebuilt. The two styleable arrays are
 * not copied this way. They are single shared arrays, so a write to any element is seen by every
 * reader.
 */
package android.support.a;

/**
 * The class is final and holds only nested classes, so it works as a namespace and cannot be
 * subclassed.
 */
public final class a {

  public final static class dimen {
    public static final int compat_button_inset_horizontal_material=2131361899;
    public static final int compat_button_inset_vertical_material=2131361900;
    public static final int compat_button_padding_horizontal_material=2131361901;
    public static final int compat_button_padding_vertical_material=2131361902;
    public static final int compat_control_corner_material=2131361903;
    public static final int notification_action_icon_size=2131361968;
    public static final int notification_action_text_size=2131361969;
    public static final int notification_content_margin_start=2131361820;
    public static final int notification_large_icon_height=2131361971;
    public static final int notification_main_column_padding_top=2131361821;
    public static final int notification_media_narrow_margin=2131361822;
    public static final int notification_right_side_padding_top=2131361818;
    public static final int notification_top_pad=2131361977;
    public static final int notification_top_pad_large_text=2131361978;
    public static final int notification_small_icon_background_padding=2131361974;
    public static final int notification_right_icon_size=2131361973;
    public static final int notification_small_icon_size_as_large=2131361975;
    public static final int notification_large_icon_width=2131361972;
    public static final int notification_big_circle_margin=2131361970;
    public static final int notification_subtext_size=2131361976;
  }

  /**
   * Holds a single id, whose name pairs it with the overflow string in the next class.
   */
  public final static class integer {
    public static final int status_bar_notification_info_maxnum=2131558410;
  }

  public final static class string {
    public static final int status_bar_notification_info_overflow=2131230747;
  }

  public final static class color {
    public static final int notification_action_color_filter=2131623936;
    public static final int notification_icon_bg_color=2131624164;
    public static final int ripple_material_light=2131624233;
    public static final int secondary_text_default_material_light=2131624235;
  }

  public final static class drawable {
    public static final int notification_template_icon_bg=2130837683;
    public static final int notification_tile_bg=2130837665;
    public static final int notification_bg=2130837658;
    public static final int notification_bg_low_normal=2130837660;
    public static final int notification_bg_normal_pressed=2130837663;
    public static final int notification_icon_background=2130837664;
    public static final int notification_action_background=2130837657;
    public static final int notification_template_icon_low_bg=2130837684;
    public static final int notify_panel_notification_icon_bg=2130837666;
    public static final int notification_bg_low=2130837659;
    public static final int notification_bg_low_pressed=2130837661;
    public static final int notification_bg_normal=2130837662;
  }

  /**
   * Holds ids for views and for enum-like attribute values alike. The plain int type cannot tell
   * them apart, so using the wrong constant still compiles.
   */
  public final static class id {
    public static final int async=2131689614;
    public static final int blocking=2131689615;
    public static final int forever=2131689616;
    public static final int icon_group=2131689771;
    public static final int italic=2131689617;
    public static final int normal=2131689580;
    public static final int chronometer=2131689766;
    public static final int line1=2131689504;
    public static final int text2=2131689528;
    public static final int right_icon=2131689768;
    public static final int info=2131689767;
    public static final int text=2131689527;
    public static final int action_container=2131689754;
    public static final int time=2131689765;
    public static final int notification_background=2131689769;
    public static final int icon=2131689648;
    public static final int action_image=2131689755;
    public static final int action_text=2131689756;
    public static final int title=2131689534;
    public static final int actions=2131689770;
    public static final int notification_main_column_container=2131689762;
    public static final int notification_main_column=2131689763;
    public static final int right_side=2131689764;
    public static final int action_divider=2131689761;
    public static final int line3=2131689505;
  }

  /**
   * Holds attribute arrays plus index constants. Each Xxx_yyy int is a position in the array named
   * Xxx, not a resource id. For example, FontFamily_fontProviderQuery is 2, the third slot of
   * FontFamily. FontFamilyFont_fontWeight is also 2, but it indexes FontFamilyFont, so the shared
   * value is not a clash.
   */
  public final static class styleable {
    public static final int FontFamilyFont_fontStyle=0;
    public static final int FontFamilyFont_fontWeight=2;
    public static final int FontFamily_fontProviderQuery=2;
    /**
     * Its six slots match the FontFamily indexes 0 to 5 declared around it. Reordering the array
     * would require renumbering those indexes.
     */
    public static final int[] FontFamily=new int[]{
      2130772303,
      2130772304,
      2130772305,
      2130772306,
      2130772307,
      2130772308
    };
    public static final int FontFamily_fontProviderCerts=3;
    public static final int FontFamily_fontProviderFetchStrategy=4;
    /**
     * Its three slots match fontStyle 0, font 1 and fontWeight 2.
     */
    public static final int[] FontFamilyFont=new int[]{
      2130772309,
      2130772310,
      2130772311
    };
    public static final int FontFamilyFont_font=1;
    public static final int FontFamily_fontProviderAuthority=0;
    public static final int FontFamily_fontProviderFetchTimeout=5;
    public static final int FontFamily_fontProviderPackage=1;
  }

  /**
   * Holds layout ids; like the other ints, these are copied into the classes that use them.
   */
  public final static class layout {
    public static final int notification_template_icon_group=2130903108;
    public static final int notification_template_part_chronometer=2130903112;
    public static final int notification_action=2130903099;
    public static final int notification_template_custom_big=2130903107;
    public static final int notification_action_tombstone=2130903100;
    public static final int notification_template_part_time=2130903113;
  }
}
