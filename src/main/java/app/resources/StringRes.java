/*
 * Maps string names to int ids with the same split as the other tables. Inline values are
 * compile-time constants inlined into callers, while the blank finals receive theirs in the static
 * block on first initialization of StringRes. Ids run by one in name order from 2131623948 to
 * 2131623974, then skip to two higher ids.
 */
package app.resources;

public final class StringRes {
	public static final int abc_action_bar_home_description = 2131623948;
	public static final int abc_action_bar_up_description;
	public static final int abc_action_menu_overflow_description = 2131623950;
	public static final int abc_action_mode_done = 2131623951;
	public static final int abc_activity_chooser_view_see_all = 2131623952;
	public static final int abc_activitychooserview_choose_application = 2131623953;
	public static final int abc_capital_off = 2131623954;
	public static final int abc_capital_on = 2131623955;
	/**
	 * The ten shortcut-label fields from here take 2131623956 through 2131623965 in the static
	 * block. They sit between abc_capital_on (2131623955) and abc_search_hint (2131623966).
	 */
	public static final int abc_menu_alt_shortcut_label;
	public static final int abc_menu_ctrl_shortcut_label;
	public static final int abc_menu_delete_shortcut_label;
	public static final int abc_menu_enter_shortcut_label;
	public static final int abc_menu_function_shortcut_label;
	public static final int abc_menu_meta_shortcut_label;
	public static final int abc_menu_shift_shortcut_label;
	public static final int abc_menu_space_shortcut_label;
	public static final int abc_menu_sym_shortcut_label;
	public static final int abc_prepend_shortcut_label;
	public static final int abc_search_hint = 2131623966;
	public static final int abc_searchview_description_clear = 2131623967;
	public static final int abc_searchview_description_query = 2131623968;
	public static final int abc_searchview_description_search;
	public static final int abc_searchview_description_submit = 2131623970;
	public static final int abc_searchview_description_voice = 2131623971;
	public static final int abc_shareactionprovider_share_with = 2131623972;
	public static final int abc_shareactionprovider_share_with_application = 2131623973;
	public static final int abc_toolbar_collapse_description = 2131623974;
	/**
	 * Jumps from 2131623974 to 2131624102, and the next field to 2131624105, so these ids are not
	 * contiguous with the rest.
	 */
	public static final int search_menu_title = 2131624102;
	public static final int status_bar_notification_info_overflow = 2131624105;

	static {
		// Each line here fills one blank final above. For example,
		// abc_searchview_description_search gets 2131623969, the number between query (2131623968)
		// and submit (2131623970).
		abc_action_bar_up_description = 2131623949;
		abc_menu_alt_shortcut_label = 2131623956;
		abc_menu_ctrl_shortcut_label = 2131623957;
		abc_menu_delete_shortcut_label = 2131623958;
		abc_menu_enter_shortcut_label = 2131623959;
		abc_menu_function_shortcut_label = 2131623960;
		abc_menu_meta_shortcut_label = 2131623961;
		abc_menu_shift_shortcut_label = 2131623962;
		abc_menu_space_shortcut_label = 2131623963;
		abc_menu_sym_shortcut_label = 2131623964;
		abc_prepend_shortcut_label = 2131623965;
		abc_searchview_description_search = 2131623969;
	}
}
