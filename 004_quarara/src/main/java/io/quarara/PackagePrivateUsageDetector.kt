/*
 * Reports code that uses an SDK declaration carrying the package-private marker from outside that
 * declaration's own package. The handler visits annotations, parameter types, calls, simple name
 * references and callable references. Each one is resolved to its declaration and passed to check.
 * check filters by the declaration's package, then by the usage's package, then by the marker, and
 * reports packagePrivateIssue at the usage.
 */
package io.quarara

import com.android.tools.lint.client.api.UElementHandler
import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity
import com.intellij.psi.PsiClassType
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiNamedElement
import org.jetbrains.kotlin.asJava.elements.KtLightDeclaration
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UCallableReferenceExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.UastUtils

class PackagePrivateUsageDetector : Detector(), Detector.UastScanner {
    /**
     * Only these five element kinds reach the handler below, so uses that appear in any other kind
     * of element are never checked.
     */
    override fun getApplicableUastTypes(): List<Class<out UElement>> =
        listOf(
            UCallExpression::class.java,
            USimpleNameReferenceExpression::class.java,
            UCallableReferenceExpression::class.java,
            UParameter::class.java,
            UAnnotation::class.java
        )

    override fun createUastHandler(context: JavaContext): UElementHandler? = object : UElementHandler() {

        override fun visitAnnotation(node: UAnnotation) {
            check(node, node.resolve())
        }

        override fun visitParameter(node: UParameter) {
            // Only class types resolve to a declaration; a primitive or array type, or a missing
            // type reference, yields null and is skipped.
            val type = node.typeReference?.type as? PsiClassType
            check(node, type?.resolve())
        }

        override fun visitCallExpression(node: UCallExpression) {
            check(node, UastUtils.tryResolve(node))
        }

        override fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression) {
            check(node, UastUtils.tryResolve(node))
        }

        override fun visitCallableReferenceExpression(node: UCallableReferenceExpression) {
            check(node, UastUtils.tryResolve(node))
        }

        private fun check(node: UElement, resolved: PsiElement?) {
            // References that cannot be resolved are ignored rather than reported.
            if (resolved == null) return

            val declarationPackage = context.evaluator.getPackage(resolved)?.qualifiedName ?: return
            // With the prefix io.quarara, a declaration in io.quarara.internal passes this test,
            // while one in androidx.core returns here.
            if (!declarationPackage.startsWith(sdkPackagePrefix)) return

            val usagePackage = context.evaluator.getPackage(node)?.qualifiedName
            // A marked member of io.quarara.internal used inside io.quarara.internal returns here,
            // while the same use from com.example.app continues. A null usage package never equals
            // the declaration's package, so that use is checked too.
            if (declarationPackage == usagePackage) return

            // The marker lookup runs last, and only for cross-package uses of SDK declarations.
            if (!isMarked(resolved)) return

            // A target without a name produces the message with no name in backticks.
            val name = (resolved as? PsiNamedElement)?.name
            context.report(PackagePrivateUsageDetector.packagePrivateIssue,
                node,
                context.getLocation(node),
                name?.let {"Usage of Quarara SDK private API `$it`"} ?: "Usage of Quarara SDK private API"
            )
        }

        // Kotlin source declarations seen through light elements are checked on their source
        // annotations. Other modifier owners, such as Java or compiled members, are checked
        // through the evaluator, and anything else counts as unmarked.
        private fun isMarked(resolved: PsiElement): Boolean =
            when (resolved) {
                is KtLightDeclaration<*, *> -> resolved.isAnnotatedWith(packagePrivateAnnotationName)
                is PsiModifierListOwner -> resolved.isCompiledAnnotatedWith(context.evaluator, packagePrivateAnnotationName)
                else -> false
            }
    }

    companion object {
        /**
         * JAVA_FILE_SCOPE runs the detector on both Java and Kotlin source files, and FATAL is
         * lint's highest severity.
         */
        val packagePrivateIssue: Issue = Issue.create(
            id = "QuararaPackagePrivate",
            briefDescription = "Quarara private API usage",
            explanation = "Usage of Quarara SDK private API is discouraged. It can change or be removed without notice.",
            category = Category.CORRECTNESS,
            severity = Severity.FATAL,
            priority = 10,
            implementation = Implementation(PackagePrivateUsageDetector::class.java, Scope.JAVA_FILE_SCOPE)
        ).addMoreInfo("https://docs.vendor.example")
    }
}

/**
 * Both the marker lookup and sdkPackagePrefix derive from this name, so moving or renaming the
 * annotation class means changing it here.
 */
internal const val packagePrivateAnnotationName = "io.quarara.QuararaPackagePrivate"

// The SDK's root package: the package the marker annotation is declared in.
internal val sdkPackagePrefix = packagePrivateAnnotationName.substringBeforeLast('.')
