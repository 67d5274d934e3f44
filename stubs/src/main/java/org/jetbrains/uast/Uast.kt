// Stand-in for UAST (not served by any registry these machines reach): a thin layer over the real
// Kotlin PSI, whose references resolve through the Kotlin compiler's analysis (a BindingContext)
// to light classes for Kotlin sources and to class-file PSI for compiled declarations.
@file:JvmName("UastContextKt")

package org.jetbrains.uast

import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiType
import com.intellij.psi.search.GlobalSearchScope
import org.jetbrains.kotlin.asJava.toLightClass
import org.jetbrains.kotlin.asJava.toLightElements
import org.jetbrains.kotlin.descriptors.CallableMemberDescriptor
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ConstructorDescriptor
import org.jetbrains.kotlin.descriptors.DeclarationDescriptor
import org.jetbrains.kotlin.load.kotlin.JvmPackagePartSource
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.kotlin.psi.KtClassOrObject
import org.jetbrains.kotlin.psi.KtElement
import org.jetbrains.kotlin.psi.KtNamedDeclaration
import org.jetbrains.kotlin.psi.KtNameReferenceExpression
import org.jetbrains.kotlin.psi.KtParameter
import org.jetbrains.kotlin.psi.KtReferenceExpression
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.resolve.BindingContext
import org.jetbrains.kotlin.resolve.DescriptorToSourceUtils
import org.jetbrains.kotlin.resolve.calls.util.getResolvedCall
import org.jetbrains.kotlin.resolve.descriptorUtil.fqNameSafe
import org.jetbrains.kotlin.serialization.deserialization.descriptors.DescriptorWithContainerSource

/**
 * In real UAST a UElement also has a parent (uastParent), a Java view (javaPsi) and more. In this
 * stub an element offers only its source PSI, and a call or reference adds only resolve().
 */
interface UElement {
    val sourcePsi: PsiElement?
}

interface UResolvable {
    fun resolve(): PsiElement?
}

interface UAnnotation : UElement {
    val qualifiedName: String?
    fun resolve(): PsiClass?
}

interface UCallExpression : UElement, UResolvable

interface UCallableReferenceExpression : UElement, UResolvable

interface USimpleNameReferenceExpression : UElement, UResolvable

interface UTypeReferenceExpression : UElement {
    val type: PsiType
}

interface UParameter : UElement {
    val typeReference: UTypeReferenceExpression?
}

object UastUtils {
    @JvmStatic
    fun tryResolve(element: UElement): PsiElement? = (element as? UResolvable)?.resolve()
}

/** The UAST view of a Kotlin PSI element, where this layer has one. */
fun PsiElement?.toUElement(): UElement? = when (this) {
    is KtAnnotationEntry -> KotlinUAnnotation(this)
    is KtCallExpression -> KotlinUCallExpression(this)
    is KtCallableReferenceExpression -> KotlinUCallableReferenceExpression(this)
    is KtParameter -> KotlinUParameter(this)
    is KtNameReferenceExpression -> KotlinUSimpleNameReferenceExpression(this)
    else -> null
}

/** The analysis the elements resolve through, set by the driver for the files it analysed. */
object KotlinUastResolution {
    lateinit var project: Project
    lateinit var bindingContext: BindingContext

    fun targetOf(element: KtElement): DeclarationDescriptor? = when (element) {
        is KtCallExpression -> element.getResolvedCall(bindingContext)?.resultingDescriptor
        is KtCallableReferenceExpression -> bindingContext[BindingContext.REFERENCE_TARGET, element.callableReference]
        is KtReferenceExpression -> bindingContext[BindingContext.REFERENCE_TARGET, element]
        is KtAnnotationEntry -> bindingContext[BindingContext.ANNOTATION, element]?.type?.constructor?.declarationDescriptor
        is KtTypeReference -> bindingContext[BindingContext.TYPE, element]?.constructor?.declarationDescriptor
        else -> null
    }

    /** A source declaration as its light element, a compiled one as its class-file PSI. */
    fun toPsi(descriptor: DeclarationDescriptor?): PsiElement? {
        val original = descriptor?.original ?: return null
        return when (val source = DescriptorToSourceUtils.descriptorToDeclaration(original)) {
            is KtClassOrObject -> source.toLightClass() ?: source
            is KtNamedDeclaration -> source.toLightElements().let { light -> light.firstOrNull { it.name == source.name } ?: light.firstOrNull() } ?: source
            null -> compiled(original)
            else -> source
        }
    }

    private fun compiled(descriptor: DeclarationDescriptor): PsiElement? {
        val facade = JavaPsiFacade.getInstance(project)
        val scope = GlobalSearchScope.allScope(project)
        fun classOf(descriptor: ClassDescriptor) = facade.findClass(descriptor.fqNameSafe.asString(), scope)
        return when (descriptor) {
            is ClassDescriptor -> classOf(descriptor)
            is ConstructorDescriptor -> classOf(descriptor.constructedClass)?.let { it.constructors.firstOrNull() ?: it }
            is CallableMemberDescriptor -> {
                val owner = (descriptor.containingDeclaration as? ClassDescriptor)?.let(::classOf)
                    ?: ((descriptor as? DescriptorWithContainerSource)?.containerSource as? JvmPackagePartSource)?.let {
                        facade.findClass((it.facadeClassName ?: it.className).fqNameForTopLevelClassMaybeWithDollars.asString(), scope)
                    }
                val name = descriptor.name.asString()
                // This stub does not tell overloads apart: the first method with the name wins,
                // then a field, then a getter named after it. Real UAST resolves to the
                // declaration that the analysis chose.
                owner?.findMethodsByName(name, false)?.firstOrNull()
                    ?: owner?.findFieldByName(name, false)
                    ?: owner?.findMethodsByName("get" + name.replaceFirstChar { it.uppercase() }, false)?.firstOrNull()
            }
            else -> null
        }
    }
}

private abstract class KotlinUElement(override val sourcePsi: KtElement) : UElement {
    open fun resolve(): PsiElement? = KotlinUastResolution.toPsi(KotlinUastResolution.targetOf(sourcePsi))
}

private class KotlinUAnnotation(sourcePsi: KtAnnotationEntry) : KotlinUElement(sourcePsi), UAnnotation {
    override val qualifiedName: String?
        get() = KotlinUastResolution.targetOf(sourcePsi)?.fqNameSafe?.asString()

    override fun resolve(): PsiClass? = super.resolve() as? PsiClass
}

private class KotlinUCallExpression(sourcePsi: KtCallExpression) : KotlinUElement(sourcePsi), UCallExpression

private class KotlinUCallableReferenceExpression(sourcePsi: KtCallableReferenceExpression) :
    KotlinUElement(sourcePsi), UCallableReferenceExpression

private class KotlinUSimpleNameReferenceExpression(sourcePsi: KtNameReferenceExpression) :
    KotlinUElement(sourcePsi), USimpleNameReferenceExpression

private class KotlinUParameter(override val sourcePsi: KtParameter) : UParameter {
    override val typeReference: UTypeReferenceExpression?
        get() {
            val reference = sourcePsi.typeReference ?: return null
            val psiClass = KotlinUastResolution.toPsi(KotlinUastResolution.targetOf(reference)) as? PsiClass ?: return null
            // The type is built from the resolved class alone, so type arguments are dropped
            // (List<String> gives List) and a Kotlin Int stays the class kotlin.Int. Real UAST
            // gives the parameter's JVM type, such as int.
            val type = JavaPsiFacade.getElementFactory(KotlinUastResolution.project).createType(psiClass)
            return object : UTypeReferenceExpression {
                override val sourcePsi = reference
                override val type: PsiType = type
            }
        }
}
