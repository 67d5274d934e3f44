/*
 * Adds an IR generation pass that finds Compose calls taking a Modifier parameter and inserts a
 * quararaSelector call on Modifier's companion object, passing the callee's name and any
 * attributes collected. generate first resolves every symbol it needs, such as Pair, mapOf,
 * Modifier, Modifier.then and quararaSelector. If any lookup fails, it logs an error and returns
 * without touching the module. The anonymous transformer keeps stacks of enclosing function names
 * and IR builders while it walks the tree. For each call, visitCall runs applyModifier, which
 * either fills an empty Modifier slot or chains the selector before an existing modifier. After
 * filling a slot it clears that parameter's bit in the Compose default bitmask, then descends into
 * the call's children.
 */
package io.quarara

import kotlin.collections.ArrayDeque
import org.jetbrains.kotlin.backend.common.IrElementTransformerVoidWithContext
import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irCallConstructor
import org.jetbrains.kotlin.ir.builders.irGetObjectValue
import org.jetbrains.kotlin.ir.builders.irString
import org.jetbrains.kotlin.ir.builders.irVararg
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.declarations.impl.IrVariableImpl
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrComposite
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.impl.IrBlockImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrFunctionExpressionImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrReturnImpl
import org.jetbrains.kotlin.ir.types.impl.IrSimpleTypeImpl
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.createType
import org.jetbrains.kotlin.ir.types.makeNullable
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.companionObject
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.dump
import org.jetbrains.kotlin.ir.util.hasAnnotation
import org.jetbrains.kotlin.ir.util.kotlinFqName
import org.jetbrains.kotlin.ir.util.isVararg
import org.jetbrains.kotlin.ir.util.toIrConst
import org.jetbrains.kotlin.name.CallableId
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name
import org.jetbrains.kotlin.name.SpecialNames

/**
 * allowDuplicateSelectors decides whether a modifier chain that already holds quararaSelector gets
 * another one. defaultAttributes is resolved against each call's file before it is added to the
 * attribute map. selectorSources picks which testTag and contentDescription sources are read from
 * existing modifier chains.
 */
class QuararaJetpackComposeIrExtension(
    private val allowDuplicateSelectors: Boolean,
    private val defaultAttributes: Map<String, Map<String, String>>,
    private val selectorSources: Set<SelectorSource>,
    private val logger: QuararaLogger,
) : IrGenerationExtension {

    /**
     * The FqName values are compared with classFqName of parameter and argument types, so matching
     * is by class name only. The ClassId and CallableId values are used to look up symbols through
     * the plugin context.
     */
    companion object {
        val composableAnnotation = FqName("androidx.compose.runtime.Composable")
        val kotlinNothing = FqName("kotlin.Nothing")
        val modifierClassFqName = FqName("androidx.compose.ui.Modifier")
        val modifierClassId = ClassId(FqName("androidx.compose.ui"), Name.identifier("Modifier"))
        val modifierThenCallableId = CallableId(modifierClassId, Name.identifier("then"))
        val function1ClassFqName = FqName("kotlin.Function1")
        val pairClassId = ClassId(FqName("kotlin"), Name.identifier("Pair"))
        val intClassFqName = FqName("kotlin.Int")
        val mapOfCallableId = CallableId(FqName("kotlin.collections"), Name.identifier("mapOf"))
        val quararaSelectorFunction = CallableId(FqName("io.quarara"), Name.identifier("quararaSelector"))
    }


    /**
     * All symbol lookups happen once per module, before the transform starts. The transformer
     * captures the results as closure values, so every call site shares the same symbols.
     */
    override fun generate(moduleFragment: IrModuleFragment, pluginContext: IrPluginContext) {

        val stringType = pluginContext.irBuiltIns.stringType
        val nullableAnyType = pluginContext.irBuiltIns.anyType.makeNullable()
        // Without Pair, attribute maps cannot be built, so the pass logs an error and skips the
        // whole module.
        val argumentPairTypeSymbol = pluginContext.referenceClass(pairClassId)
        if (argumentPairTypeSymbol == null) {
            logger.error(
                "No definition of kotlin.Pair found, Quarara.io Kotlin Compiler plugin won't run. Ensure your Kotlin setup is correct."
            )
            return
        }
        // Picks the two-argument Pair constructor. first throws NoSuchElementException if no such
        // constructor is found, which stops generate.
        val pairConstructorCall = pluginContext.referenceConstructors(pairClassId).first {
            it.owner.valueParameters.size == 2
        }
        // Pair<String, String> is the element type of the vararg passed to mapOf when an attribute
        // map is built.
        val argumentPairType = argumentPairTypeSymbol.typeWith(stringType, stringType)
        val mapType = pluginContext.irBuiltIns.mapClass.typeWith(stringType, stringType)
        // Selects the mapOf overload with one vararg parameter, mapOf(vararg pairs), rather than
        // the zero-argument or single-pair overloads.
        val mapOfSymbol = pluginContext.referenceFunctions(mapOfCallableId).first {
            it.owner.valueParameters.size == 1 && it.owner.valueParameters.first().isVararg
        }
        val modifierClassSymbol = pluginContext.referenceClass(modifierClassId)
        if (modifierClassSymbol == null) {
            logger.error(
                "No definition of androidx.compose.ui.Modifier found, Quarara.io Kotlin Compiler plugin won't run. This can happen if you apply Quarara.io Kotlin Compiler plugin to a project with hasn't got ComposeUI enabled."
            )
            return
        }
        // The companion object is required because every injected quararaSelector() call uses it
        // as the extension receiver.
        val modifierCompanionClass = pluginContext.referenceClass(modifierClassId)?.owner?.companionObject()
        val modifierCompanionClassRef = modifierCompanionClass?.symbol
        if (modifierCompanionClass == null || modifierCompanionClassRef == null) {
            logger.error(
                "No definition of androidx.compose.ui.Modifier found, Quarara.io Kotlin Compiler plugin won't run. This can happen if you apply Quarara.io Kotlin Compiler plugin to a project with hasn't got ComposeUI enabled."
            )
            return
        }
        // Modifier's default type is the declared return type of both generated calls,
        // quararaSelector(...) and then(...).
        val modifierType = modifierClassSymbol.owner.defaultType

        // A single then() symbol is required because chainModifier builds the call on it directly.
        // Zero or several matches end the pass.
        val modifierThenRefs = pluginContext.referenceFunctions(modifierThenCallableId)
        if (modifierThenRefs.isEmpty()) {
            logger.error(
                "No definition of androidx.compose.ui.Modifier.then() found, Quarara.io Kotlin Compiler plugin won't run. This can happen if you apply Quarara.io Kotlin Compiler plugin to a project with hasn't got ComposeUI enabled."
            )
            return
        }
        if (modifierThenRefs.size != 1) {
            logger.error(
                "Multiple definitions of androidx.compose.ui.Modifier.then() found, which is not supported at the moment. Quarara.io Kotlin Compiler plugin won't run."
            )
            return
        }
        val modifierThen = modifierThenRefs.single()

        // Exactly one quararaSelector symbol must exist. It is the callee of every injected call
        // and also the marker that hasSelectorModifier looks for.
        val quararaSelectorFunctionRefs = pluginContext.referenceFunctions(quararaSelectorFunction)
        if (quararaSelectorFunctionRefs.isEmpty()) {
            logger.error(
                "io.quarara.Modifier.quararaSelector() not found, Quarara.io Kotlin Compiler plugin won't run. Please ensure you're using 'io.quarara:quarara-sdk-android-compose-ui' as a dependency."
            )
            return
        }
        if (quararaSelectorFunctionRefs.size != 1) {
            logger.error(
                "Multiple definitions of io.quarara.Modifier.quararaSelector() found, Quarara.io Kotlin Compiler plugin won't run. Please ensure your versions of 'io.quarara:quarara-sdk-android-compose-ui' and the Quarara.io Kotlin plugin match."
            )
            return
        }
        val quararaSelectorFunctionRef = quararaSelectorFunctionRefs.single()

        // The transformer walks the module depth-first. Both stacks follow that nesting: every
        // push in a visit method is popped before the method returns.
        val transformer = object : IrElementTransformerVoidWithContext() {
            // Holds one entry per enclosing function. A null entry marks a function rejected by
            // shouldSkip, and calls under it are then left unchanged.
            private val visitingFunctionNames = ArrayDeque<String?>()
            private val visitingCallNames = ArrayDeque<String>()
            // visitFunctionNew and visitCall both push onto this stack. Each pops only its own
            // entry after its children are visited.
            private val visitingDeclarationIrBuilder = ArrayDeque<DeclarationIrBuilder?>()

            // Pushes a name and a builder for the function, visits its body with those entries on
            // top, then pops both entries.
            override fun visitFunctionNew(declaration: IrFunction): IrStatement {
                val isAnonymous = declaration.name == SpecialNames.ANONYMOUS
                val functionName = if (!isAnonymous) {
                    declaration.name.toString()
                } else {
                    // A lambda takes the name of the nearest enclosing entry. For example, a
                    // content lambda inside fun Screen() is recorded as "Screen". If the stack is
                    // empty, the lambda keeps its own special anonymous name.
                    visitingFunctionNames.lastOrNull() ?: declaration.name.toString()
                }
                // A skipped function pushes nulls instead of nothing, so the stacks stay balanced
                // and nested calls see null as the top entry.
                if (shouldSkip(declaration, isAnonymous)) {
                    visitingFunctionNames.add(null)
                    visitingDeclarationIrBuilder.add(null)
                } else {
                    visitingFunctionNames.add(functionName)
                    visitingDeclarationIrBuilder.add(DeclarationIrBuilder(pluginContext, declaration.symbol))
                }

                // The entries must already be pushed here, because nested calls and lambdas read
                // them while super visits the body.
                val result = super.visitFunctionNew(declaration)

                visitingFunctionNames.removeLast()
                visitingDeclarationIrBuilder.removeLast()

                return result
            }

            // The package comes from the function's parent fqName. Only packages starting with
            // "androidx" give true. io.quarara, @Composable, anonymous and all other functions
            // give false.
            private fun shouldSkip(declaration: IrFunction, isAnonymous: Boolean): Boolean {
                val packageName = declaration.symbol.owner.parent.kotlinFqName.asString()
                if (packageName.startsWith("androidx")) {
                    // this is library code
                    return true
                }
                if (packageName.startsWith("io.quarara")) {
                    // this is Quarara library code
                    return false
                }
                if (declaration.hasAnnotation(composableAnnotation)) {
                    // this declaration is @Composable so it's not a NOOP
                    return false
                }
                if (isAnonymous) {
                    // this declaration is an anonymous function
                    // which may be executed in a @Composable context
                    return false
                }
                return false
            }

            /**
             * Iterate over call expressions and check and find direct Modifier parameter.
             * then injects a call to io.quarara.quararaSelector()
             */

            override fun visitCall(expression: IrCall): IrExpression {
                // The callee's name and a builder bound to the callee's symbol are pushed before
                // anything else. leaveCall pops them on every return path.
                visitingCallNames.add(expression.symbol.owner.name.asString())
                visitingDeclarationIrBuilder.add(DeclarationIrBuilder(pluginContext, expression.symbol))

                // composableName is the callee's own name. For example, a call to Text inside
                // Screen injects "Text", not "Screen".
                val composableName = visitingCallNames.lastOrNull() ?: return leaveCall(super.visitCall(expression))
                // This will be the name that composable will get in case of injection
                val targetName = visitingFunctionNames.lastOrNull() ?: return leaveCall(super.visitCall(expression))
                // The builder read here is the one just pushed for this call, so it is not null.
                // targetName, one line above, is what stops injection for calls outside any
                // function or inside a skipped one.
                val declarationIrBuilder = visitingDeclarationIrBuilder.lastOrNull() ?: return leaveCall(super.visitCall(expression))

                (expression.dispatchReceiver as? IrCall)?.let {
                    // This stops a selector from being added to a call whose receiver is already
                    // the result of quararaSelector().
                    if (it.symbol == quararaSelectorFunctionRef) {
                        // This call already contains a quararaSelector() dispatch receiver
                        return leaveCall(super.visitCall(expression))
                    }
                }

                // Default attributes are resolved again for each call, using the file entry of the
                // file currently being transformed.
                val resolvedDefaultAttributes = defaultAttributes.resolve(currentFile.fileEntry, logger)

                // A non-null position means a selector filled an argument slot that had been left
                // to its default value.
                val modifierArgumentPosition = applyModifier(
                    expression,
                    declarationIrBuilder,
                    composableName,
                    resolvedDefaultAttributes
                )

                modifierArgumentPosition?.let { position ->
                    // If a modifier has been applied we need to unset the bitmask on that parameter
                    // Indicating no default will be used. We don't need to do this if a modifier
                    // has been injected into an existing modifier.
                    unsetDefaultBitmask(expression, position)
                }
                // Children are visited after this call has been changed, so nested calls,
                // including any inside the original modifier argument, are processed too.
                return leaveCall(super.visitCall(expression))
            }

            // Pops what visitCall pushed, on every return, so each call leaves the stacks as it found
            // them.
            private fun leaveCall(transformed: IrExpression): IrExpression {
                // Pops the entries pushed at the start of visitCall. Without this, later calls
                // would read a stale callee name and builder.
                visitingCallNames.removeLast()
                visitingDeclarationIrBuilder.removeLast()
                return transformed
            }

            // Returns the index of a Modifier parameter only when a selector was put into an empty
            // slot. It returns null when the call is skipped or when an existing modifier is
            // chained.
            private fun applyModifier(
                expression: IrCall,
                declarationIrBuilder: DeclarationIrBuilder,
                composableName: String,
                resolvedDefaultAttributes: Map<String, String>
            ): Int? {
                // This skips then() calls, including the ones chainModifier builds, so the
                // transformer does not wrap its own output again.
                if (expression.symbol == modifierThen) {
                    return null
                }
                // Calls that pass an updateChangedFlags(...) result are the re-invocations the
                // Compose compiler emits for recomposition. These calls are left unchanged.
                if (expression.isUpdateChangedFlagsAdded()) {
                    return null
                }

                // Every branch inside the loop returns, so only the first Modifier-typed parameter
                // is ever handled. Other parameter types are skipped.
                for (index in 0 until expression.symbol.owner.valueParameters.size) {
                    val parameter = expression.symbol.owner.valueParameters[index]
                    if (parameter.type.classFqName != modifierClassFqName) {
                        // This parameter is not a Modifier
                        continue
                    }
                    val argument = expression.getValueArgument(index)
                    // Collects a before-and-after IR dump for this call. The finally block below
                    // logs it at verbose level.
                    val incidentLog = StringBuilder()
                    try {
                        incidentLog.append("Found an expression to modify in `$composableName`")
                        incidentLog.appendLine()
                        incidentLog.append("Before:")
                        incidentLog.appendLine()
                        incidentLog.append(argument?.dump())
                        incidentLog.appendLine()

                        if (argument == null) {
                            // Argument is missing
                            val toBeInjected = injectModifier(
                                declarationIrBuilder,
                                composableName,
                                resolvedDefaultAttributes,
                            )
                            // The selector replaces the missing argument in place. For example,
                            // Button(onClick = f) with no modifier gets quararaSelector(...) at
                            // the modifier index.
                            expression.putValueArgument(index, toBeInjected)
                            incidentLog.append("After:")
                            incidentLog.appendLine()
                            incidentLog.append(toBeInjected.dump())
                            incidentLog.appendLine()

                            // Returning the index lets visitCall clear the matching default bit,
                            // so the supplied selector is used instead of the default.
                            return index
                        } else if (argument is IrComposite && argument.type.classFqName == kotlinNothing) {
                            // Argument not has been given explicitly
                            val toBeInjected = injectModifier(
                                declarationIrBuilder,
                                composableName,
                                resolvedDefaultAttributes,
                            )
                            expression.putValueArgument(index, toBeInjected)
                            incidentLog.append("After:")
                            incidentLog.appendLine()
                            incidentLog.append(toBeInjected.dump())
                            incidentLog.appendLine()

                            return index
                        } else {
                            // Argument is present already
                            // Need to chain or inject
                            if (!allowDuplicateSelectors && hasSelectorModifier(argument)) {
                                // With duplicates disallowed, an argument whose receiver chain
                                // ends in quararaSelector is kept as it is.
                                incidentLog.append("No changes because duplicate selectors are not allowed")
                                incidentLog.appendLine()
                                return null
                            }
                            // The existing expression becomes the argument of the new then() call,
                            // which replaces it at the same index.
                            val toBeInjected = chainModifier(
                                argument,
                                declarationIrBuilder,
                                composableName,
                                resolvedDefaultAttributes,
                            )
                            expression.putValueArgument(index, toBeInjected)
                            incidentLog.append("After:")
                            incidentLog.appendLine()
                            incidentLog.append(toBeInjected.dump())
                            incidentLog.appendLine()

                            // Returning null means no default bit is cleared, because an explicit
                            // modifier was already present.
                            return null
                        }
                    } finally {
                        // This runs on every return inside the try, so each handled Modifier
                        // parameter produces exactly one log entry.
                        logger.verbose(incidentLog.toString())
                    }
                }
                return null
            }

            // Checks each value argument. It returns true as soon as one argument is a call to a
            // function named updateChangedFlags with a simple type.
            fun IrCall.isUpdateChangedFlagsAdded(): Boolean {
                for (index in 0 until symbol.owner.valueParameters.size) {
                    val argument = this.getValueArgument(index)
                    if (argument is IrCallImpl && argument.type is IrSimpleTypeImpl) {
                        val declaration = argument.symbol.owner
                        if (declaration.name == Name.identifier("updateChangedFlags")) {
                            return true
                        }
                    }
                }
                return false
            }

            // Follows dispatch receivers and extension receivers only. For example, for
            // Modifier.quararaSelector(...).then(x) it walks the dispatch receiver and returns
            // true. A plain variable read returns false at once.
            private fun hasSelectorModifier(expression: IrExpression): Boolean {
                if (expression !is IrCall) {
                    // This is a recursive function and eventually it'll get to a non IrCall expression
                    // In this case we don't have a selector modifier here
                    return false
                }
                // chainModifier places quararaSelector() in the dispatch receiver of then(), so
                // the output of an earlier pass is found by walking receivers. Value arguments are
                // not searched here.
                if (expression.dispatchReceiver != null && hasSelectorModifier(expression.dispatchReceiver!!)) {
                    // There's already a selector modifier (dispatch)
                    return true
                }
                if (expression.extensionReceiver != null && hasSelectorModifier(expression.extensionReceiver!!)) {
                    // There's already a selector modifier (extension)
                    return true
                }
                // We're at the bottom of the chain
                // check function and stop recursion
                return expression.symbol == quararaSelectorFunctionRef
            }

            // Clears one flag in the Int bitmask that marks which arguments use their default
            // values. The bitmask parameter is chosen by the argument position.
            private fun unsetDefaultBitmask(expression: IrCall, modifierArgumentPosition: Int) {
                var overriddenModifier = modifierArgumentPosition

                // Determine which bitmask parameter to unset based on the argument position
                val defaultIndex = run {
                    var index = 0
                    // Compose gives each bitmask parameter 31 flags. For example, position 37 gives
                    // defaultIndex 1 and bit 6, so the parameter is $default1. Position 3 stays in
                    // $default at bit 3.
                    while (overriddenModifier >= 31) {
                        index++
                        overriddenModifier -= 31
                    }
                    index
                }

                // Compose names bitmask parameters as `$default` for the first one,
                // and subsequently appending the index to handle multiple bitmask parameters.
                // For example, `$default1`, `$default2`, etc.
                val defaultArgumentName = if (defaultIndex > 0) "\$default$defaultIndex" else "\$default"

                // Iterate through the function's value parameters to find the bitmask parameter by name
                for (index in 0 until expression.symbol.owner.valueParameters.size) {
                    val parameter = expression.symbol.owner.valueParameters[index]
                    // A parameter must match both the computed name and the Int type. If no
                    // parameter matches, the loop changes nothing.
                    if (parameter.name.asString() != defaultArgumentName || parameter.type.classFqName != intClassFqName) {
                        continue
                    }

                    // Get the current bitmask value and unset the specific modifier bit
                    val defaultBitmask = (expression.getValueArgument(index) as? IrConstImpl<*>)!!
                    val bitmaskValue = (defaultBitmask.value as Number).toInt()
                    // For example, a bitmask of 10 (binary 1010) with modifier position 3 gives 10
                    // and not(8), which is 2. Only bit 3 is cleared.
                    val unsetBitmask = bitmaskValue and ((1 shl overriddenModifier).inv())

                    // Create an IrConst with the updated bitmask value
                    val irUnsetBitmask = IrConstImpl.int(
                        expression.startOffset,
                        expression.endOffset,
                        pluginContext.irBuiltIns.intType,
                        unsetBitmask
                    )

                    // Replace the existing bitmask argument with the updated one
                    expression.putValueArgument(index, irUnsetBitmask)
                }
            }

            // Builds a bare selector call with just the name and default attributes. There is no
            // modifier chain to read testTag or contentDescription from.
            private fun injectModifier(
                declarationIrBuilder: DeclarationIrBuilder,
                composableName: String,
                resolvedDefaultAttributes: Map<String, String>
            ): IrExpression {
                return generateQuararaSelectorCall(
                    declarationIrBuilder,
                    declarationIrBuilder.irString(composableName),
                    defaultAttributes = resolvedDefaultAttributes
                )
            }

            /**
             * We now know there is an existing "modifier" parameter as an expression
             * This could be a local variable or a chain of modifier functions.
             *
             * If there is an existing "testTag" containing modifier inside; we
             * can collect its value for the final selector.
             *
             * Now we need to chain onto this modifier parameter
             *
             * <pre>modifier.then(quararaSelector())</pre>
             */
            private fun chainModifier(
                expression: IrExpression,
                declarationIrBuilder: DeclarationIrBuilder,
                composableName: String,
                resolvedDefaultAttributes: Map<String, String>
            ): IrExpression {
                // TEST_TAG, a direct testTag(...) call, is tried first. SEMANTICS_TEST_TAG is read
                // only if that finds nothing. contentDescription below is looked up on its own.
                var testTagValue: IrExpression? = null
                if (selectorSources.contains(SelectorSource.TEST_TAG)) {
                    testTagValue = extractTestTagFromModifierChain(expression, declarationIrBuilder)
                }
                if (testTagValue == null) {
                    if (selectorSources.contains(SelectorSource.SEMANTICS_TEST_TAG)) {
                        testTagValue = extractSemanticsTestTagFromModifierChain(expression, declarationIrBuilder)
                    }
                }

                var contentDescriptionValue: IrExpression? = null
                if (selectorSources.contains(SelectorSource.SEMANTICS_CONTENT_DESCRIPTION)) {
                    contentDescriptionValue = extractSemanticsContentDescriptionFromModifierChain(expression, declarationIrBuilder)
                }

                // The testTag value is used twice, as the id argument and as the "testTag" map
                // entry.
                val quararaSelectorCall = generateQuararaSelectorCall(
                    declarationIrBuilder,
                    declarationIrBuilder.irString(composableName),
                    testTagAsId = testTagValue,
                    testTag = testTagValue?.let {
                        // The map entry gets its own copy from replicateExpression, so the IR tree
                        // does not hold one node in two places.
                        it.replicateExpression(declarationIrBuilder, pluginContext)
                    },
                    contentDescription = contentDescriptionValue,
                    defaultAttributes = resolvedDefaultAttributes
                )

                // Builds Modifier.quararaSelector(...).then(expression): the selector call is the
                // receiver and the original modifier is the argument, so the selector sits at the
                // start of the chain and the existing modifier follows it.
                return declarationIrBuilder.irCall(modifierThen, modifierType, 1, 0, null).apply {
                    putValueArgument(0, expression)
                    dispatchReceiver = quararaSelectorCall
                }
            }

            // Arguments 1 and 2 are set only when there is something to pass. Otherwise those
            // slots stay unset in the generated call.
            private fun generateQuararaSelectorCall(
                declarationIrBuilder: DeclarationIrBuilder,
                composableName: IrExpression,
                testTagAsId: IrExpression? = null,
                testTag: IrExpression? = null,
                contentDescription: IrExpression? = null,
                defaultAttributes: Map<String, String>
            ): IrCall {
                return declarationIrBuilder.irCall(
                    quararaSelectorFunctionRef,
                    modifierType,
                    valueArgumentsCount = 3,
                    typeArgumentsCount = 0,
                    origin = null
                ).apply {
                    // The receiver is Modifier's companion object, so the call reads as
                    // Modifier.quararaSelector(...). This is why generate requires the companion
                    // to exist.
                    extensionReceiver = declarationIrBuilder.irGetObjectValue(
                        modifierCompanionClassRef.createType(false, emptyList()),
                        modifierCompanionClassRef
                    )
                    putValueArgument(0, composableName)
                    // Argument 1 is set only when a testTag was found.
                    if (testTagAsId != null) {
                        putValueArgument(1, testTagAsId)
                    }

                    // mutableMapOf keeps insertion order: testTag, then contentDescription, then
                    // default attributes. The generated mapOf pairs follow the same order.
                    val attributesMap = mutableMapOf<String, IrExpression>()
                    testTag?.also { expression ->
                        attributesMap["testTag"] = expression
                    }
                    contentDescription?.also { expression ->
                        attributesMap["contentDescription"] = expression
                    }
                    // putAll runs last, so a default attribute with the key "testTag" or
                    // "contentDescription" replaces the value taken from the modifier chain.
                    attributesMap.putAll(defaultAttributes.map { (key, value) -> key to declarationIrBuilder.irString(value) })
                    // With no extracted values and no defaults, argument 2 is left unset rather
                    // than passed an empty map.
                    if (attributesMap.isNotEmpty()) {
                        putValueArgument(2, pluginContext.createStringMapExpression(declarationIrBuilder, attributesMap))
                    }
                }
            }

            /**
             * Create and return an expression for generating a Map<String, String> instance
             */
            fun IrPluginContext.createStringMapExpression(
                builder: DeclarationIrBuilder,
                arguments: Map<String, IrExpression>
            ): IrCall {
                // Builds mapOf<String, String>(vararg pairs). Each pair has a string-constant key
                // and the given expression as its value.
                return builder.irCall(
                    mapOfSymbol,
                    mapType,
                    valueArgumentsCount = 1,
                    typeArgumentsCount = 2,
                    origin = null
                ).apply {
                    // Type parameters for the `mapOf` call
                    val keyType = irBuiltIns.stringType
                    val valueType = irBuiltIns.stringType
                    putTypeArgument(0, keyType)
                    putTypeArgument(1, valueType)

                    // Map entries as `kotlin.Pair` constructor calls
                    val capturedEntries = arguments.map {
                        // Builds one Pair constructor call per map entry, in the map's iteration
                        // order.
                        builder.irCallConstructor(
                            pairConstructorCall,
                            listOf(stringType, stringType)
                        ).apply {
                            // String, Any type parameters for kotlin.Pair constructor
                            putTypeArgument(0, stringType)
                            // The constructor's type arguments are set to String and a nullable
                            // Any, while the call itself is created with String and String.
                            putTypeArgument(1, nullableAnyType)
                            // Map key value
                            putValueArgument(0, it.key.toIrConst(stringType))
                            // Map data
                            putValueArgument(1, it.value)
                        }
                    }

                    // Vararg argument List<kotlin.Pair<String, String>>
                    val varArgAttributes = builder.irVararg(argumentPairType, capturedEntries)

                    // Wiring vararg argument
                    putValueArgument(0, varArgAttributes)
                }
            }

            /**
             * Search modifier chain for possible "testTag" values
             * <pre>modifier.testTag(testTagValue)</pre>
             */
            private fun extractTestTagFromModifierChain(
                statement: IrStatement,
                declarationIrBuilder: DeclarationIrBuilder
            ): IrExpression? {
                // The extractor matches only calls named testTag. traverseModifierChain decides
                // which such call is reached first.
                return traverseModifierChain(statement, declarationIrBuilder) { statement ->
                    val statementName = statement.symbol.owner.name.asString()
                    if (statementName != "testTag") {
                        return@traverseModifierChain null;
                    }
                    // The loop returns on its first pass, so only argument 0 is read. If that
                    // argument is absent, the result is null.
                    for (parameterIndex in 0 until statement.symbol.owner.valueParameters.size) {
                        val testTagValue = statement.getValueArgument(parameterIndex)
                        return@traverseModifierChain testTagValue?.let {
                            it.replicateExpression(declarationIrBuilder, pluginContext)
                        }
                    }
                    null
                }
            }

            /**
             * Search modifier chain for possible semantic "testTag" values
             * <pre>modifier.semantics() {
             *     testTag = testTagValue
             * }</pre>
             */
            private fun extractSemanticsTestTagFromModifierChain(
                expression: IrExpression,
                declarationIrBuilder: DeclarationIrBuilder
            ): IrExpression? {
                return extractSemanticsPropertyFromModifierChain(expression, "testTag", declarationIrBuilder)
            }

            /**
             * Search modifier chain for possible semantic "contentDescription" values
             * <pre>modifier.semantics() {
             *     contentDescription = contentDescriptionValue
             * }</pre>
             */
            private fun extractSemanticsContentDescriptionFromModifierChain(
                expression: IrExpression,
                declarationIrBuilder: DeclarationIrBuilder
            ): IrExpression? {
                return extractSemanticsPropertyFromModifierChain(expression, "contentDescription", declarationIrBuilder)
            }

            /**
             * Search modifier chain for possible semantic property values
             * <pre>modifier.semantics() {
             *     property = propertyValue
             * }</pre>
             */
            private fun extractSemanticsPropertyFromModifierChain(
                statement: IrStatement,
                property: String,
                declarationIrBuilder: DeclarationIrBuilder
            ): IrExpression? {
                // The extractor matches only calls named semantics and reads the property from the
                // first lambda argument it finds.
                return traverseModifierChain(statement, declarationIrBuilder) { statement ->
                    val statementName = statement.symbol.owner.name.asString()
                    if (statementName != "semantics") {
                        return@traverseModifierChain null
                    }
                    // Parameters whose type is not Function1 are skipped, and so are Function1
                    // parameters with no argument.
                    for (parameterIndex in 0 until statement.symbol.owner.valueParameters.size) {
                        val parameter = statement.symbol.owner.valueParameters[parameterIndex]
                        if (parameter.type.classFqName != function1ClassFqName) {
                            // This parameter is not a Lambda
                            continue
                        }
                        val lambdaStatement = statement.getValueArgument(parameterIndex) ?: continue
                        // The extractor returns whatever this yields, even null, so a semantics
                        // block without the property gives null for this call.
                        return@traverseModifierChain extractSemanticsPropertyFromLambda(
                            lambdaStatement,
                            property,
                            declarationIrBuilder
                        )
                    }
                    null
                }
            }

            // Searches a semantics lambda for an assignment to the given property. It recurses
            // through calls, function expressions, blocks, variables and returns, and gives null
            // for any other kind of node.
            private fun extractSemanticsPropertyFromLambda(
                statement: IrStatement,
                property: String,
                declarationIrBuilder: DeclarationIrBuilder
            ): IrExpression? {
                when (statement) {
                    is IrCallImpl -> {
                        // Value arguments are searched before the dispatch receiver. The first
                        // non-null result wins.
                        for (argumentIndex in 0 until statement.valueArgumentsCount) {
                            val argumentStatement = statement.getValueArgument(argumentIndex) ?: continue
                            return extractSemanticsPropertyFromLambda(
                                argumentStatement,
                                property,
                                declarationIrBuilder
                            ) ?: continue
                        }
                        val dispatchReceiverStatement = statement.dispatchReceiver ?: return null
                        return extractSemanticsPropertyFromLambda(
                            dispatchReceiverStatement,
                            property,
                            declarationIrBuilder
                        )
                    }

                    is IrFunctionExpressionImpl -> {
                        // Only block bodies are searched. An expression body gives null.
                        val lambdaBodyBlock = statement.function.body as? IrBlockBody ?: return null
                        for (statement in lambdaBodyBlock.statements) {
                            if (statement is IrCall) {
                                // ATTEMPT to exact semantics property value without looking up the SemanticsPropertyReceiver class instance.
                                val statementFunctionName = statement.symbol.owner.name.asString()
                                // Kotlin names a property setter "<set-name>", so testTag = x
                                // shows up as a call to <set-testTag> with x as argument 0.
                                if (statementFunctionName == "<set-$property>") {
                                    val propertyValue = statement.getValueArgument(0)
                                    return propertyValue?.let {
                                        it.replicateExpression(declarationIrBuilder, pluginContext)
                                    }
                                }
                                // A call that is not the setter is not searched further. Only
                                // non-call statements are descended into.
                                continue
                            }
                            val propertyValue = extractSemanticsPropertyFromLambda(
                                statement,
                                property,
                                declarationIrBuilder
                            ) ?: continue
                            return propertyValue
                        }
                    }

                    is IrBlockImpl -> {
                        for (statement in statement.statements) {
                            val propertyValue = extractSemanticsPropertyFromLambda(
                                statement,
                                property,
                                declarationIrBuilder
                            ) ?: continue
                            return propertyValue
                        }
                    }

                    is IrVariableImpl -> {
                        // A local variable is searched through its initializer. A variable without
                        // an initializer gives null.
                        val variableInitializer = statement.initializer ?: return null
                        return extractSemanticsPropertyFromLambda(
                            variableInitializer,
                            property,
                            declarationIrBuilder
                        )
                    }

                    is IrReturnImpl -> {
                        // A return is searched through its value.
                        return extractSemanticsPropertyFromLambda(
                            statement.value,
                            property,
                            declarationIrBuilder
                        )
                    }
                }
                return null
            }


            /**
             * Traverse the existing Modifier chain calling [extractor] on
             * all in chain IrCall instances
             *
             * @param statement the expression to collect from
             * @param extractor a lambda to be invoked on each function call within the modifier chain
             */
            private fun traverseModifierChain(
                statement: IrStatement,
                declarationIrBuilder: DeclarationIrBuilder,
                extractor: (IrCall) -> IrExpression?,
            ): IrExpression? {
                // Finds the first non-null extractor result in an expression tree. Receivers come
                // first, then call and lambda arguments, and the call itself is checked last.
                // Nodes of other kinds give null.
                when (statement) {
                    is IrGetValueImpl -> {
                        // Only local variables are followed into their initializers. Reads of
                        // function parameters give null, because their value is not visible here.
                        return when (val variable = statement.symbol.owner) {
                            is IrVariable -> {
                                val initializer = variable.initializer ?: return null
                                return traverseModifierChain(initializer, declarationIrBuilder, extractor)
                            }

                            else -> null
                        }
                    }

                    is IrCall -> {
                        // Receivers are searched before the call itself, so the earliest matching
                        // call in the chain wins. For example, in
                        // Modifier.testTag("a").padding(p).testTag("b"), the search reaches
                        // testTag("a") first and returns "a".
                        statement.dispatchReceiver?.also {
                            traverseModifierChain(it, declarationIrBuilder, extractor)?.also {
                                return it
                            }
                        }
                        statement.extensionReceiver?.also {
                            traverseModifierChain(it, declarationIrBuilder, extractor)?.also {
                                return it
                            }
                        }
                        // Only arguments that are calls or function expressions are searched.
                        // Constants and other values are skipped.
                        for (parameterIndex in 0 until statement.valueArgumentsCount) {
                            val argument = statement.getValueArgument(parameterIndex)
                            if (argument != null && (argument is IrCallImpl || argument is IrFunctionExpression)) {
                                val extractedValue = traverseModifierChain(argument, declarationIrBuilder, extractor)
                                if (extractedValue != null) {
                                    return extractedValue
                                }
                            }
                        }
                        // The extractor runs on this call only after its receivers and arguments
                        // have given nothing.
                        return extractor(statement)
                    }

                    is IrFunctionExpressionImpl -> {
                        // Block-body statements are searched in order, and the first non-null
                        // result is returned.
                        val lambdaBodyBlock = statement.function.body as? IrBlockBody ?: return null
                        for (statement in lambdaBodyBlock.statements) {
                            val extractedValue = traverseModifierChain(statement, declarationIrBuilder, extractor) ?: continue
                            return extractedValue
                        }
                    }

                    is IrReturn -> {
                        return traverseModifierChain(statement.value, declarationIrBuilder, extractor)
                    }

                    is IrBlock -> {
                        for (statement in statement.statements) {
                            val extractedValue = traverseModifierChain(statement, declarationIrBuilder, extractor) ?: continue
                            return extractedValue
                        }
                    }

                    is IrVariable -> {
                        return statement.initializer?.let {
                            traverseModifierChain(it, declarationIrBuilder, extractor)
                        }
                    }
                }

                return null
            }
        }

        // The transformer rewrites the module in place. The changes are made through
        // putValueArgument on existing calls.
        moduleFragment.transform(transformer, null)
    }
}
