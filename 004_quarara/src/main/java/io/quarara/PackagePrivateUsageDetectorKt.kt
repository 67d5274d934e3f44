@file:JvmName("PackagePrivateUsageDetectorKt")

package io.quarara

/**
 * Also derives sdkPackagePrefix, so moving the annotation moves the scanned packages.
 */
internal const val packagePrivateAnnotationName = "io.quarara.QuararaPackagePrivate"

// The SDK's root package: the package the marker annotation is declared in.
internal val sdkPackagePrefix = packagePrivateAnnotationName.substringBeforeLast('.')
