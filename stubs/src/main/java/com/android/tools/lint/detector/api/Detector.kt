// Stand-in for Android Lint's detector API (not served by any registry these machines reach): only
// the members that the project's registry and detector use, driven by io.quarara.stubs.lint.LintDriver.
package com.android.tools.lint.detector.api

import com.android.tools.lint.client.api.JavaEvaluator
import com.android.tools.lint.client.api.UElementHandler
import com.intellij.openapi.util.text.StringUtil
import java.io.File
import java.util.EnumSet
import org.jetbrains.uast.UElement

abstract class Detector {
    interface UastScanner {
        fun getApplicableUastTypes(): List<Class<out UElement>>? = null
        fun createUastHandler(context: JavaContext): UElementHandler? = null
    }
}

enum class Scope {
    JAVA_FILE;

    companion object {
        @JvmField
        val JAVA_FILE_SCOPE: EnumSet<Scope> = EnumSet.of(JAVA_FILE)
    }
}

class Category private constructor(val name: String) {
    companion object {
        @JvmField
        val CORRECTNESS = Category("Correctness")
    }
}

enum class Severity(val description: String) {
    FATAL("Error"), ERROR("Error"), WARNING("Warning"), INFORMATIONAL("Information"), IGNORE("Ignore")
}

class Implementation(val detectorClass: Class<out Detector>, val scope: EnumSet<Scope>)

class Issue private constructor(
    val id: String,
    val briefDescription: String,
    val explanation: String,
    val category: Category,
    val priority: Int,
    val severity: Severity,
    val implementation: Implementation,
) {
    val moreInfo = mutableListOf<String>()

    fun addMoreInfo(moreInfoUrl: String): Issue = apply { moreInfo.add(moreInfoUrl) }

    companion object {
        @JvmStatic
        fun create(
            id: String,
            briefDescription: String,
            explanation: String,
            category: Category,
            priority: Int,
            severity: Severity,
            implementation: Implementation,
        ) = Issue(id, briefDescription, explanation, category, priority, severity, implementation)
    }
}

class Location(val file: File, val line: Int)

/** One reported problem, as the driver prints it. */
class Incident(val issue: Issue, val location: Location, val message: String) {
    override fun toString() = "${location.file.path}:${location.line}: ${issue.severity.description}: $message [${issue.id}]"
}

/** A Kotlin source file under analysis; what detectors report is collected in [incidents]. */
class JavaContext(val file: File, val evaluator: JavaEvaluator, private val incidents: MutableList<Incident>) {
    fun getLocation(element: UElement): Location {
        val psi = element.sourcePsi ?: return Location(file, 0)
        return Location(file, StringUtil.offsetToLineNumber(psi.containingFile.text, psi.textOffset) + 1)
    }

    /**
     * The scope argument is ignored in this stub, so every report is kept. Android Lint looks for
     * suppress annotations on the scope element and on the elements around it, and drops a report
     * that is suppressed.
     */
    fun report(issue: Issue, scope: UElement?, location: Location, message: String) {
        incidents.add(Incident(issue, location, message))
    }
}
