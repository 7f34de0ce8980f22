/*
 * Registry entry that pairs a public operation name with its reflected method and type: 1 for API,
 * 2 for service.
 */
package bet.mgs.platform

import java.lang.reflect.Method

data class  ExecutableMethods(val PublicName:String, val method: Method, val type:Int=1)
