/*
 * Runtime annotation that registers a function as type 2: callable, but not advertised in the
 * method list.
 */
package bet.mgs.platform

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class ServiceMethod(val name: String)
