package annotation

/** Marks a data bean read from a configuration file. */
@Target(AnnotationTarget.CLASS)
annotation class Bean
