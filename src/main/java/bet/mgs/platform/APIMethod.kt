/*
 * Runtime annotation that marks a function as an API method and gives its public operation name;
 * these methods are advertised to the core.
 */
package bet.mgs.platform

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
@Retention(AnnotationRetention.RUNTIME)
annotation class APIMethod(val name: String)
