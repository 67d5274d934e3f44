/*
 * Makes a fresh copy of an IR expression so the copy can be placed again elsewhere in the tree.
 * replicateExpression picks a path by node kind. Non-string constants and IrGetValueImpl reads are
 * reused as they are. Calls and string concatenations are rebuilt through the given builder,
 * replicating their parts recursively. Elvis and safe-call blocks are rebuilt as new blocks, each
 * with its own temporary and null check. Every other node is deep-copied, with a reflective retry
 * when the compiler API fails to link, and an error wrapper that reports a Kotlin version
 * mismatch.
 */
package io.quarara

import kotlin.KotlinVersion
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.ir.builders.IrBlockBuilder
import org.jetbrains.kotlin.ir.builders.irCall
import org.jetbrains.kotlin.ir.builders.irConcat
import org.jetbrains.kotlin.ir.builders.irEqualsNull
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irIfThenElse
import org.jetbrains.kotlin.ir.builders.irNull
import org.jetbrains.kotlin.ir.builders.irTemporary
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlock
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstKind
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrStatementOrigin
import org.jetbrains.kotlin.ir.expressions.IrWhen
import org.jetbrains.kotlin.ir.expressions.impl.IrBlockImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrStringConcatenationImpl
import org.jetbrains.kotlin.ir.types.makeNullable
import org.jetbrains.kotlin.ir.util.DeepCopyIrTreeWithSymbols
import org.jetbrains.kotlin.ir.util.DeepCopySymbolRemapper
import org.jetbrains.kotlin.ir.util.DeepCopyTypeRemapper
import org.jetbrains.kotlin.ir.util.deepCopyWithSymbols
import org.jetbrains.kotlin.ir.util.patchDeclarationParents
import org.jetbrains.kotlin.ir.util.toIrConst

/**
 * Because receivers and value arguments go back through this function, nested calls are rebuilt at
 * each level. The result can still share the nodes that are returned unchanged with the source
 * tree.
 */
fun IrExpression.replicateExpression(builder: DeclarationIrBuilder, pluginContext: IrPluginContext): IrExpression {
    when (this) {
        is IrConst<*> -> {
            // String constants get a fresh node; other constants are shared as they are.
            return if (kind == IrConstKind.String) {
                (value as String).toIrConst(pluginContext.irBuiltIns.stringType)
            } else {
                this
            }
        }

        is IrGetValueImpl -> {
            // The same node is returned, not a copy, so the result still reads the same variable
            // symbol as the source.
            return this
        }

        is IrCall -> {
            // The new call keeps the symbol, type, argument counts and origin.
            // superQualifierSymbol is carried over by reference, both receivers are replicated,
            // and a null receiver stays null.
            val newCall = builder.irCall(symbol, type, valueArgumentsCount, typeArgumentsCount, origin).apply {
                superQualifierSymbol = this@replicateExpression.superQualifierSymbol
                extensionReceiver = this@replicateExpression.extensionReceiver?.replicateExpression(builder, pluginContext)
                dispatchReceiver = this@replicateExpression.dispatchReceiver?.replicateExpression(builder, pluginContext)
            }

            // Type arguments are IrType values, so they are put over unchanged rather than
            // replicated.
            for (i in 0 until this.typeArgumentsCount) {
                newCall.putTypeArgument(i, this.getTypeArgument(i))
            }
            for (i in 0 until this.valueArgumentsCount) {
                // A null value argument slot stays null in the new call.
                newCall.putValueArgument(i, this.getValueArgument(i)?.replicateExpression(builder, pluginContext))
            }
            return newCall
        }

        is IrStringConcatenationImpl -> {
            // irConcat starts with no arguments, and each piece is replicated in order. For
            // example, "a$b" gets a fresh constant for "a" and the same read node for b.
            return builder.irConcat().also {
                it.arguments.addAll(arguments.map { it.replicateExpression(builder, pluginContext) })
            }
        }

        is IrBlockImpl -> {
            // A block with any other origin matches neither branch and falls through to the deep
            // copy below.
            when (this.origin) {
                IrStatementOrigin.ELVIS -> {
                    return this.replicateElvisExpression(builder, pluginContext)
                }

                IrStatementOrigin.SAFE_CALL -> {
                    return this.replicateSafeCallExpression(builder, pluginContext)
                }
            }
        }
    }
    // Reached for every node kind not returned above, including blocks whose origin is neither
    // ELVIS nor SAFE_CALL.
    return this.deepCopyWithSymbolsImpl()
}

/**
 * Expects statement 0 to be the temporary holding the left side and statement 1 to be a when. It
 * builds a new block with a new temporary set from the replicated left side. The block yields the
 * right side when that temporary is null and the temporary otherwise.
 */
private fun IrBlock.replicateElvisExpression(builder: DeclarationIrBuilder, pluginContext: IrPluginContext): IrExpression {
    if (origin != IrStatementOrigin.ELVIS) {
        throw IllegalArgumentException("Expected ELVIS block")
    }

    val tmpVar = statements[0] as? IrVariable
        ?: throw IllegalStateException("First statement of Elvis block is not an IrVariable")

    val leftExpr = tmpVar.initializer?.replicateExpression(builder, pluginContext)
        ?: throw IllegalStateException("Elvis tmp variable has no initializer")

    val whenExpr = statements[1] as? IrWhen
        ?: throw IllegalStateException("Second statement in ELVIS block must be an IrWhen")

    // Only the first branch's result is used, as the value for the null case. The when's condition
    // is not read; a null check is built afresh below.
    val elseExpr = whenExpr.branches.firstOrNull()?.result?.replicateExpression(builder, pluginContext)
        ?: throw IllegalStateException("Elvis when expression missing branch for null case")

    val blockBuilder = IrBlockBuilder(
        builder.context,
        builder.scope,
        startOffset,
        endOffset,
        IrStatementOrigin.ELVIS,
        type
    )

    // irTemporary adds the variable declaration to blockBuilder before the if is added, so the
    // read in the condition comes after it. It reuses the old temporary's name.
    val tmp = blockBuilder.irTemporary(leftExpr, tmpVar.name.identifier)

    with(blockBuilder) {
        +blockBuilder.irIfThenElse(
            type,
            blockBuilder.irEqualsNull(blockBuilder.irGet(tmp)),
            elseExpr,
            blockBuilder.irGet(tmp)
        )
    }

    // The built block keeps the ELVIS origin, type and offsets, so replicating it again takes this
    // same path.
    return blockBuilder.doBuild()
}

/**
 * Follows the same shape as the elvis case, but the call in the last when branch is rebuilt to
 * read the new temporary. The block yields null when the receiver is null and the call's result
 * otherwise.
 */
private fun IrBlock.replicateSafeCallExpression(builder: DeclarationIrBuilder, pluginContext: IrPluginContext): IrExpression {
    if (origin != IrStatementOrigin.SAFE_CALL) {
        throw IllegalArgumentException("Expected SAFE_CALL block")
    }

    val tmpVar = statements[0] as? IrVariable
        ?: throw IllegalStateException("Expected first statement of SAFE_CALL block to be IrVariable")

    val receiverExpr = tmpVar.initializer?.replicateExpression(builder, pluginContext)
        ?: throw IllegalStateException("Receiver variable has no initializer")

    val whenExpr = statements[1] as? IrWhen
        ?: throw IllegalStateException("Expected second statement in SAFE_CALL block to be IrWhen")

    // The last branch is taken as the non-null case, and its result must be a call. That call's
    // arguments are not replicated, so the new call shares those argument nodes with the source.
    val elseExpr = whenExpr.branches.lastOrNull()?.result as? IrCall
        ?: throw IllegalStateException("Expected else branch result to be IrCall")

    val blockBuilder = IrBlockBuilder(
        builder.context,
        builder.scope,
        startOffset,
        endOffset,
        IrStatementOrigin.SAFE_CALL,
        type
    )

    val tmp = blockBuilder.irTemporary(receiverExpr, tmpVar.name.identifier)

    // Type arguments, value arguments and the other receiver are taken over as they are; only the
    // receiver that read the old temporary is replaced: the extension receiver for an extension
    // function, else the dispatch receiver.
    val onExtensionReceiver = (elseExpr.extensionReceiver as? IrGetValue)?.symbol == tmpVar.symbol
    val newCall = builder.irCall(elseExpr.symbol).apply {
        for (i in 0 until elseExpr.typeArgumentsCount) {
            putTypeArgument(i, elseExpr.getTypeArgument(i))
        }
        for (i in 0 until elseExpr.valueArgumentsCount) {
            putValueArgument(i, elseExpr.getValueArgument(i))
        }
        // Example: for x?.foo() with foo a member function, the dispatch receiver becomes a read
        // of the new temporary and the extension receiver is taken over from elseExpr.
        dispatchReceiver = if (onExtensionReceiver) elseExpr.dispatchReceiver else blockBuilder.irGet(tmp)
        extensionReceiver = if (onExtensionReceiver) blockBuilder.irGet(tmp) else elseExpr.extensionReceiver
    }

    // The if is typed as the call's type made nullable, because the null branch yields irNull.
    with(blockBuilder) {
        +blockBuilder.irIfThenElse(
            elseExpr.type.makeNullable(),
            blockBuilder.irEqualsNull(blockBuilder.irGet(tmp)),
            blockBuilder.irNull(),
            newCall
        )
    }

    return blockBuilder.doBuild()
}

/**
 * Copies the expression with `deepCopyWithSymbols`. If the `DeepCopyTypeRemapper` constructor
 * differs from the one compiled against, the copy is redone through reflection using the
 * `ReferencedSymbolRemapper` constructor.
 */
private fun IrExpression.deepCopyWithSymbolsImpl(): IrExpression {
    // A compiler whose IR API differs at run time can raise NoSuchMethodError or
    // NoClassDefFoundError here.
    try {
        return deepCopyWithSymbols()
    } catch (e: Error) {
        if (isReflectionError(e)) {
            try {
                // If this retry also fails, the first error e, not e2, is wrapped and thrown.
                return deepCopyWithSymbolsImpl_2_0_21()
            } catch (e2: Error) {
                throw wrap(e)
            }
        }

        throw wrap(e)
    }
}

/**
 * Builds the same copy, but looks up the DeepCopyTypeRemapper constructor that takes a
 * SymbolRemapper. Looking the class up through Class.forName resolves the constructor's parameter
 * type at run time instead of at compile time.
 */
private fun IrExpression.deepCopyWithSymbolsImpl_2_0_0(): IrExpression {
    val symbolRemapper = DeepCopySymbolRemapper()
    val typeRemapper = Class.forName("org.jetbrains.kotlin.ir.util.DeepCopyTypeRemapper")
        .getConstructor(Class.forName("org.jetbrains.kotlin.ir.util.SymbolRemapper"))
        .newInstance(symbolRemapper) as DeepCopyTypeRemapper

    // DeepCopyIrTreeWithSymbols creates the copy through transform, and
    // patchDeclarationParents(null) sets the parents of the declarations inside the copy, starting
    // from a null parent.
    return transform(
/* transformer = */ DeepCopyIrTreeWithSymbols(symbolRemapper, typeRemapper),
/* data = */ null
    ).patchDeclarationParents(null)
}

/**
 * Differs from the function above only in the constructor parameter class, which here is
 * ReferencedSymbolRemapper.
 */
private fun IrExpression.deepCopyWithSymbolsImpl_2_0_21(): IrExpression {
    val symbolRemapper = DeepCopySymbolRemapper()
    val typeRemapper = Class.forName("org.jetbrains.kotlin.ir.util.DeepCopyTypeRemapper")
        .getConstructor(Class.forName("org.jetbrains.kotlin.ir.util.ReferencedSymbolRemapper"))
        .newInstance(symbolRemapper) as DeepCopyTypeRemapper

    return transform(
/* transformer = */ DeepCopyIrTreeWithSymbols(symbolRemapper, typeRemapper),
/* data = */ null
    ).patchDeclarationParents(null)
}

/**
 * Only these two linkage errors lead to the reflective retry; any other Error is passed straight
 * to wrap.
 */
private fun isReflectionError(e: Error): Boolean {
    return when (e) {
        is NoSuchMethodError, is NoClassDefFoundError -> true
        else -> false
    }
}

private fun wrap(e: Error): Error {
    // When the running compiler is exactly 2.0.0, the error is rethrown unchanged. Otherwise it is
    // wrapped in a message naming both versions, with the original error kept as the cause.
    if (KotlinVersion.CURRENT != KotlinVersion(2, 0, 0)) {
        return Error(
            "Quarara Kotlin compiler plugin is compatible with Kotlin ${KotlinVersion(2,0,0)}. " +
                    "You're using Kotlin ${KotlinVersion.CURRENT}.",
/* cause = */ e
        )
    } else {
        return e
    }
}
