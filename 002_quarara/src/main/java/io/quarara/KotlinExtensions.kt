/*
 * Renders a Kotlin compiler IR statement as an indented text tree and sends it to a logger at
 * verbose level. expressionTreeAsString walks the tree recursively, writing one line per node into
 * a single shared StringBuilder and passing depth + 1 to child nodes, so each level adds two
 * spaces. logIrExpressionTree only builds the whole string and logs it in one call. Node kinds not
 * matched print just their class name and are not descended into.
 */
package io.quarara

import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.impl.IrFunctionImpl
import org.jetbrains.kotlin.ir.declarations.impl.IrVariableImpl
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.impl.IrBlockImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrFunctionExpressionImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrIfThenElseImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrReturnImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrStringConcatenationImpl
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI

/**
 * Logs the IrExpression tree for debug purposes.
 */
@UnsafeDuringIrConstructionAPI
fun IrStatement.logIrExpressionTree(logger: QuararaLogger) {
    val tree = this.expressionTreeAsString()
    logger.verbose(tree)
}

/**
 * Every recursive call appends to the same sb and returns its full contents so far; inner calls
 * ignore that return value, so only the top-level result is used. For example, a call with one
 * constant argument at depth 0 yields "IrCall: f; ..." followed by "  IrConstImpl: value=1".
 */
@UnsafeDuringIrConstructionAPI
fun IrStatement.expressionTreeAsString(sb: StringBuilder = StringBuilder(), depth: Int = 0): String {
    val indent = "  ".repeat(depth)
    when (this) {
        is IrCallImpl -> {
            sb.appendLine("$indent" +
                    "IrCall: ${symbol.owner.name}; " +
                    "has dispatchReceiver: ${dispatchReceiver != null}; " +
                    "has extensionReceiver: ${extensionReceiver != null}")
            // Receivers are printed before value arguments, so output order is dispatch,
            // extension, then arguments by index; a null argument adds no line.
            dispatchReceiver?.expressionTreeAsString(sb, depth + 1)
            extensionReceiver?.expressionTreeAsString(sb, depth + 1)
            for (i in 0 until valueArgumentsCount) {
                getValueArgument(i)?.expressionTreeAsString(sb, depth + 1)
            }
        }
        is IrBlockImpl -> {
            sb.appendLine("$indent" +
                    "IrBlock:")
            statements.forEach {
                it.expressionTreeAsString(sb, depth + 1)
            }
        }
        is IrGetValueImpl -> {
            sb.appendLine("$indent" +
                    "IrGetValue: ${symbol.owner.name}")
        }
        is IrVariableImpl -> {
            sb.appendLine("$indent" +
                    "IrVariable: ${symbol.owner.name}")
            initializer?.expressionTreeAsString(sb, depth + 1)
        }
        is IrFunctionImpl -> {
            sb.appendLine("$indent" +
                    "IrFunctionImpl: ${body}")
            // Only block bodies are walked; any other body type, or a null body, prints only the
            // header line.
            body.let { body ->
                (body as? IrBlockBody)?.statements?.forEach {
                    it.expressionTreeAsString(sb, depth + 1)
                }
            }
        }
        is IrFunctionExpressionImpl -> {
            sb.appendLine("$indent" +
                    "IrFunctionExpressionImpl: ${function.body}")
            function.body.let { body ->
                (body as? IrBlockBody)?.statements?.forEach {
                    it.expressionTreeAsString(sb, depth + 1)
                }
            }
        }
        is IrConstImpl<*> -> {
            sb.appendLine("$indent" +
                    "IrConstImpl: value=$value")
        }
        is IrReturnImpl -> {
            sb.appendLine("$indent" +
                    "IrReturnImpl: ")
            value.expressionTreeAsString(sb, depth + 1)
        }
        is IrStringConcatenationImpl -> {
            sb.appendLine("$indent" +
                    "IrStringConcatenationImpl: $type")
            arguments.forEach { it.expressionTreeAsString(sb, depth + 1) }
        }
        is IrIfThenElseImpl -> {
            sb.appendLine("$indent" +
                    "IrIfThenElseImpl: $type")
            // The Condition and Result labels sit one level below the if node and their subtrees
            // two levels below, so each branch's parts nest under their label.
            branches.forEach { b ->
                sb.appendLine("$indent  Condition:")
                b.condition.expressionTreeAsString(sb, depth + 2)
                sb.appendLine("$indent  Result:")
                b.result.expressionTreeAsString(sb, depth + 2)
            }
        }
        else -> {
            // Unmatched node kinds end the recursion here, so their children never appear.
            sb.appendLine("$indent" +
                    "IrExpression of type: ${this::class.simpleName}")
        }
    }
    // Returns the whole buffer, including any text a caller had already put in sb.
    return sb.toString()
}
