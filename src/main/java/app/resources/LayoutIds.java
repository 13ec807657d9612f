/*
 * Holds a second table of named int constants in the same form as the drawable table: public
 * static final literals with no state or methods. Javac inlines them into the classes that refer
 * to them, so a changed value also needs those classes recompiled.
 */
package app.resources;

/**
 * Values climb strictly from 2131427328 to 2131427449, so none repeats within this class. The
 * whole range lies above the largest DrawableIds value, 2131165413, so no field here equals any
 * field there.
 */
public final class LayoutIds {
  /**
   * This consecutive run covers 28 fields, from 2131427328 through abc_tooltip at 2131427355.
   */
  public static final int abc_action_bar_title_item = 2131427328;

  public static final int abc_action_bar_up_container = 2131427329;

  public static final int abc_action_menu_item_layout = 2131427330;

  public static final int abc_action_menu_layout = 2131427331;

  public static final int abc_action_mode_bar = 2131427332;

  public static final int abc_action_mode_close_item_material = 2131427333;

  public static final int abc_activity_chooser_view = 2131427334;

  public static final int abc_activity_chooser_view_list_item = 2131427335;

  public static final int abc_alert_dialog_button_bar_material = 2131427336;

  public static final int abc_alert_dialog_material = 2131427337;

  public static final int abc_alert_dialog_title_material = 2131427338;

  public static final int abc_cascading_menu_item_layout = 2131427339;

  public static final int abc_dialog_title_material = 2131427340;

  public static final int abc_expanded_menu_layout = 2131427341;

  public static final int abc_list_menu_item_checkbox = 2131427342;

  public static final int abc_list_menu_item_icon = 2131427343;

  public static final int abc_list_menu_item_layout = 2131427344;

  public static final int abc_list_menu_item_radio = 2131427345;

  public static final int abc_popup_menu_header_item_layout = 2131427346;

  public static final int abc_popup_menu_item_layout = 2131427347;

  public static final int abc_screen_content_include = 2131427348;

  public static final int abc_screen_simple = 2131427349;

  public static final int abc_screen_simple_overlay_action_mode = 2131427350;

  public static final int abc_screen_toolbar = 2131427351;

  public static final int abc_search_dropdown_item_icons_2line = 2131427352;

  public static final int abc_search_view = 2131427353;

  public static final int abc_select_dialog_material = 2131427354;

  public static final int abc_tooltip = 2131427355;

  /**
   * This field stands alone. It sits 10 above abc_tooltip, and the next value, 2131427440, is 75
   * further on, so 2131427356 through 2131427364 and 2131427366 through 2131427439 belong to no
   * field here.
   */
  public static final int custom_dialog = 2131427365;

  /**
   * The final run holds ten consecutive values, 2131427440 through 2131427449, ending at
   * support_simple_spinner_dropdown_item.
   */
  public static final int notification_action = 2131427440;

  public static final int notification_action_tombstone = 2131427441;

  public static final int notification_template_custom_big = 2131427442;

  public static final int notification_template_icon_group = 2131427443;

  public static final int notification_template_part_chronometer = 2131427444;

  public static final int notification_template_part_time = 2131427445;

  public static final int select_dialog_item_material = 2131427446;

  public static final int select_dialog_multichoice_material = 2131427447;

  public static final int select_dialog_singlechoice_material = 2131427448;

  public static final int support_simple_spinner_dropdown_item = 2131427449;
}
