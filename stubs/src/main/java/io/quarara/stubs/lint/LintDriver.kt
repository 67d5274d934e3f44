// Stand-in for the lint command (Android Lint is not served here): finds the IssueRegistry
// implementations through META-INF/services, runs each detector's UAST handler over a folder of
// Kotlin sources analysed with a class path, prints each report and exits non-zero on a fatal one.
package io.quarara.stubs.lint

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.JavaEvaluator
import com.android.tools.lint.client.api.UElementHandler
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.Incident
import com.android.tools.lint.detector.api.JavaContext
import com.android.tools.lint.detector.api.Severity
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import java.io.File
import java.util.ServiceLoader
import kotlin.system.exitProcess
import org.jetbrains.kotlin.cli.common.CLIConfigurationKeys
import org.jetbrains.kotlin.cli.common.config.addKotlinSourceRoot
import org.jetbrains.kotlin.cli.common.messages.MessageCollector
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment
import org.jetbrains.kotlin.cli.jvm.compiler.NoScopeRecordCliBindingTrace
import org.jetbrains.kotlin.cli.jvm.compiler.TopDownAnalyzerFacadeForJVM
import org.jetbrains.kotlin.cli.jvm.config.addJvmClasspathRoots
import org.jetbrains.kotlin.cli.jvm.config.configureJdkClasspathRoots
import org.jetbrains.kotlin.config.CommonConfigurationKeys
import org.jetbrains.kotlin.config.CompilerConfiguration
import org.jetbrains.kotlin.config.JVMConfigurationKeys
import org.jetbrains.kotlin.psi.KtAnnotationEntry
import org.jetbrains.kotlin.psi.KtCallExpression
import org.jetbrains.kotlin.psi.KtCallableReferenceExpression
import org.jetbrains.kotlin.psi.KtImportDirective
import org.jetbrains.kotlin.psi.KtPackageDirective
import org.jetbrains.kotlin.psi.KtTreeVisitorVoid
import org.jetbrains.kotlin.psi.KtTypeReference
import org.jetbrains.kotlin.psi.psiUtil.getParentOfType
import org.jetbrains.uast.KotlinUastResolution
import org.jetbrains.uast.UAnnotation
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UCallableReferenceExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UParameter
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.toUElement

object LintDriver {
    /** Lints the Kotlin sources under [sources], resolving against [classpath]; returns what was reported. */
    fun run(sources: File, classpath: List<File>): List<Incident> {
        val disposable = Disposer.newDisposable()
        try {
            val configuration = CompilerConfiguration().apply {
                put(CommonConfigurationKeys.MODULE_NAME, "lint")
                put(CLIConfigurationKeys.MESSAGE_COLLECTOR_KEY, MessageCollector.NONE)
                put(JVMConfigurationKeys.JDK_HOME, File(System.getProperty("java.home")))
                configureJdkClasspathRoots()
                addJvmClasspathRoots(classpath + File(Unit::class.java.protectionDomain.codeSource.location.toURI()))
                addKotlinSourceRoot(sources.path)
            }
            val environment = KotlinCoreEnvironment.createForProduction(disposable, configuration, EnvironmentConfigFiles.JVM_CONFIG_FILES)
            // This stub lints only Kotlin files, while Android Lint's JAVA_FILE scope covers Java
            // sources as well as Kotlin ones.
            val files = environment.getSourceFiles().sortedBy { it.virtualFilePath }
            val analysis = TopDownAnalyzerFacadeForJVM.analyzeFilesWithJavaIntegration(
                environment.project, files, NoScopeRecordCliBindingTrace(environment.project), configuration,
                environment::createPackagePartProvider,
            )
            KotlinUastResolution.project = environment.project
            KotlinUastResolution.bindingContext = analysis.bindingContext

            val incidents = mutableListOf<Incident>()
            val scanners = ServiceLoader.load(IssueRegistry::class.java).flatMap { registry ->
                registry.issues.map { it.implementation.detectorClass }
            }.distinct().map { it.getDeclaredConstructor().newInstance() as Detector.UastScanner }
            for (file in files) {
                val context = JavaContext(File(file.virtualFilePath).relativeTo(File("").absoluteFile), JavaEvaluator(), incidents)
                val handlers = scanners.mapNotNull { scanner ->
                    scanner.createUastHandler(context)?.let { it to scanner.getApplicableUastTypes().orEmpty() }
                }
                file.accept(object : KtTreeVisitorVoid() {
                    override fun visitElement(element: PsiElement) {
                        super.visitElement(element)
                        val node = uastNodeOf(element) ?: return
                        for ((handler, types) in handlers) {
                            if (types.any { it.isInstance(node) }) dispatch(handler, node)
                        }
                    }
                })
            }
            return incidents
        } finally {
            Disposer.dispose(disposable)
        }
    }

    /** As UAST has them: a name is its own node unless it is part of a call, a type, an import or a reference. */
    private fun uastNodeOf(element: PsiElement): UElement? {
        val parent = element.parent
        val partOfAnother = (parent is KtCallExpression && parent.calleeExpression == element) ||
            (parent is KtCallableReferenceExpression && parent.callableReference == element) ||
            element.getParentOfType<KtTypeReference>(true) != null ||
            element.getParentOfType<KtImportDirective>(true) != null ||
            element.getParentOfType<KtPackageDirective>(true) != null ||
            element.getParentOfType<KtAnnotationEntry>(true)?.calleeExpression?.textRange?.contains(element.textRange) == true
        return if (partOfAnother) null else element.toUElement()
    }

    /**
     * In this stub only these five node kinds reach a handler. Android Lint's UElementHandler has
     * a visit method for each kind of UAST element, such as classes, methods and fields, and calls
     * the one that applies.
     */
    private fun dispatch(handler: UElementHandler, node: UElement) {
        when (node) {
            is UAnnotation -> handler.visitAnnotation(node)
            is UCallExpression -> handler.visitCallExpression(node)
            is UCallableReferenceExpression -> handler.visitCallableReferenceExpression(node)
            is UParameter -> handler.visitParameter(node)
            is USimpleNameReferenceExpression -> handler.visitSimpleNameReferenceExpression(node)
        }
    }

    /** `LintDriver <sources folder> [class path]`: prints each report as lint does. */
    @JvmStatic
    fun main(args: Array<String>) {
        val classpath = args.getOrNull(1)?.split(File.pathSeparator)?.filter { it.isNotEmpty() }?.map(::File).orEmpty()
        val incidents = run(File(args[0]), classpath)
        incidents.forEach(::println)
        val fatal = incidents.count { it.issue.severity == Severity.FATAL }
        println("${incidents.size} reports, $fatal fatal")
        if (fatal > 0) exitProcess(1)
    }
}
