package annotations

/** Marks a configuration model class. */
@Target(AnnotationTarget.CLASS)
annotation class ModelMarker
