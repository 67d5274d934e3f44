package io.quarara

/**
 * Marks an SDK declaration, or all those of a file or class, as private to the SDK: the lint check
 * QuararaPackagePrivate flags its use from app code outside the SDK's package.
 */
@Target(
    AnnotationTarget.FILE,
    AnnotationTarget.CLASS,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY,
    AnnotationTarget.CONSTRUCTOR,
)
@Retention(AnnotationRetention.BINARY)
annotation class QuararaPackagePrivate
