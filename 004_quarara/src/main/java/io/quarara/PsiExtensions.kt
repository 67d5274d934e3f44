/*
 * Decides whether a declaration carries an annotation directly or through an enclosing scope. For
 * Kotlin source declarations, the declaration's own annotation entries are checked first, then its
 * file, then each containing class outward. Java and compiled members are checked through the lint
 * evaluator on the member itself and then on each containing class.
 */
package io.quarara

import com.android.tools.lint.client.api.JavaEvaluator
import com.intellij.psi.PsiMember
import com.intellij.psi.PsiModifierListOwner
import org.jetbrains.kotlin.asJava.elements.KtLightDeclaration
import org.jetbrains.kotlin.psi.KtAnnotated
import org.jetbrains.kotlin.psi.KtClass
import org.jetbrains.kotlin.psi.psiUtil.containingClass
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.toUElement

fun KtLightDeclaration<*, *>.isAnnotatedWith(qualifiedName: String): Boolean {
    val origin = kotlinOrigin
    // A file-level annotation marks every declaration in that file.
    if (listOf<KtAnnotated?>(origin, origin?.containingKtFile).any { it?.isAnnotatedWith(qualifiedName) == true }) return true

    // The walk goes outward, so a member of a nested class is marked when any outer class is
    // annotated.
    var node: KtClass? = origin?.containingClass()
    while (node != null) {
        if (node.isAnnotatedWith(qualifiedName)) return true
        node = node.containingClass()
    }

    return false
}

/**
 * Each entry is converted to UAST so its resolved qualified name is compared, not the short name
 * written in source.
 */
private fun KtAnnotated.isAnnotatedWith(qualifiedName: String) =
    this.annotationEntries
        .mapNotNull { annotation -> annotation.toUElement() as? UAnnotation }
        .any { it.qualifiedName == qualifiedName }

fun PsiModifierListOwner.isCompiledAnnotatedWith(evaluator: JavaEvaluator, qualifiedName: String): Boolean {
    if (evaluator.findAnnotation(this, qualifiedName) != null) return true

    // Owners that are not members, such as parameters, skip the containing-class walk.
    var current = (this as? PsiMember)?.containingClass
    while (current != null) {
        if (evaluator.findAnnotation(current, qualifiedName) != null) return true
        current = current.containingClass
    }

    return false
}
