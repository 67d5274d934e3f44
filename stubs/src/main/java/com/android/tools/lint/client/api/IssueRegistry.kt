// Stand-in for Android Lint's client API (not served by any registry these machines reach): only
// the members that the project's registry and detector use, driven by io.quarara.stubs.lint.LintDriver.
package com.android.tools.lint.client.api

import com.android.tools.lint.detector.api.Issue
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClassOwner
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiModifierListOwner
import com.intellij.psi.PsiPackage
import com.intellij.psi.impl.file.PsiPackageImpl
import org.jetbrains.kotlin.asJava.elements.KtLightElement
import org.jetbrains.kotlin.psi.KtFile
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UCallableReferenceExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.USimpleNameReferenceExpression

/** The issues a lint check offers; found by the driver through META-INF/services. */
abstract class IssueRegistry {
    abstract val issues: List<Issue>
    open val api: Int = 0
    open val minApi: Int = 0
    open val vendor: Vendor? = null
}

class Vendor(
    val vendorName: String? = null,
    val identifier: String? = null,
    val feedbackUrl: String? = null,
    val contact: String? = null,
)

/** Told of each element of the types its detector applies to. */
abstract class UElementHandler {
    open fun visitAnnotation(node: UAnnotation) {}
    open fun visitParameter(node: UParameter) {}
    open fun visitCallExpression(node: UCallExpression) {}
    open fun visitSimpleNameReferenceExpression(node: USimpleNameReferenceExpression) {}
    open fun visitCallableReferenceExpression(node: UCallableReferenceExpression) {}
}

class JavaEvaluator {
    /** The package a declaration or a source element lies in: its Kotlin file's, or its class file's. */
    fun getPackage(element: PsiElement): PsiPackage? {
        val file = (element as? KtLightElement<*, *>)?.kotlinOrigin?.containingFile ?: element.containingFile
        val name = when (file) {
            is KtFile -> file.packageFqName.asString()
            is PsiClassOwner -> file.packageName
            else -> return null
        }
        return PsiPackageImpl(element.manager, name)
    }

    fun getPackage(element: UElement): PsiPackage? = element.sourcePsi?.let { getPackage(it) }

    fun findAnnotation(listOwner: PsiModifierListOwner?, vararg annotationNames: String): PsiAnnotation? =
        annotationNames.firstNotNullOfOrNull { listOwner?.modifierList?.findAnnotation(it) }
}
