/*
 * Defines keys for notification records: a topic, level and content with an update time and read
 * and refresh flags.
 */
package com.ibm.pmq.common.objects.pq;

public class NotificationObj {
	public static final String MESSAGE_INFO = "message_info";
	public static final String MSG_TOPIC = "msg_topic";
	public static final String MSG_LEVEL = "msg_level";
	public static final String MSG_CONTENT = "msg_content";
	public static final String UPDATE_TIME = "update_time";
	public static final String READ_FLAG = "read_flag";
	public static final String REFRESH_FLAG = "refresh_flag";
}
