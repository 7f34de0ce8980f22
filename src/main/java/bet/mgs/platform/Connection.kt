package bet.mgs.platform

/**
 * Mutable top-level settings; callers may overwrite these before connecting.
 */
var SERVICE_MANAGEMENT_ADDRESS="127.0.0.1"
var SERVICE_MANAGEMENT_PORT=7777
var SERVICE_KEY="YOUR_SERVICE_KEY"
var OTP_MSG=Any()
var DEBUG=false
var LEVEL=5

private val QUEUE=mutableListOf<q_message>()
