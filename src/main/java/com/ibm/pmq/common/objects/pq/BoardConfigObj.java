package com.ibm.pmq.common.objects.pq;

/**
 * Key names for board configuration. UNGROUPED is a value, not a key name like the others.
 */
public class BoardConfigObj {
	public static final String GROUP_INFO = "group_info";
	public static final String BOARD_DETAIL = "board_detail";
	public static final String BOARD_NAME = "board_name";
	public static final String BOARD_INFO = "board_info";
	// a type of board defined for ungrouped objects
	public static final String UNGROUPED = "ungrouped";
}
