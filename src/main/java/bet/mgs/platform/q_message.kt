/*
 * Outbound queue entry holding the message text, a pending flag and the enqueue time in epoch
 * milliseconds.
 */
package bet.mgs.platform

data class q_message(var msg: String,var status:Boolean,var timestamp:Long)
