/*
 * Parses tutorial text into a flat list of blocks and renders inline markup as an
 * `AnnotatedString`. `parse` splits the input into lines, and `blocks` walks them with one index:
 * each `when` branch consumes one or more lines and emits a block. The branch order sets
 * precedence: blanks, comments and fences first, then headings, rules, quotes, lists and tables,
 * with paragraphs as the fallback. Quotes re-run `blocks` on their stripped lines, and lists go
 * through `items`, which builds a nested tree from indentation. `inline` is independent of `parse`
 * and recurses into bold and italic spans. `anchor` and `visualLen` work on text stripped of
 * inline markup by `plain`.
 */
package com.ixvirel.calredor.ui2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle

/**
 * 使用教程用的小 Markdown：块（标题、段落、分隔线、代码、引用、列表、表格）与
 * 行内样式（**粗体**、*斜体*、`代码`、[链接](地址)）。
 */
object Md {
    /**
     * `Quote` holds blocks parsed recursively, so a quote can contain lists, code or further
     * quotes.
     */
    sealed class Block {
        /** anchor：标题的锚点，小写，空格换成 -，去掉标点 */
        data class Heading(val level: Int, val text: String, val anchor: String) : Block()
        data class Para(val text: String) : Block()
        data object Hr : Block()
        data class Code(val text: String) : Block()
        data class Quote(val blocks: List<Block>) : Block()
        data class ListBlock(val items: List<Item>) : Block()
        data class Table(val header: List<String>, val rows: List<List<String>>) : Block()
    }

    /**
     * `number` is 0 for unordered items, and `children` holds the items indented deeper beneath
     * this one.
     */
    data class Item(val ordered: Boolean, val number: Int, val text: String, val children: List<Item>)

    /**
     * One to six hashes, then the text, with trailing hashes dropped. For example, "## Setup ##"
     * gives level 2 and text "Setup".
     */
    private val heading = Regex("""^(#{1,6})\s+(.*?)\s*#*$""")
    /**
     * The backreference requires the same character throughout, so "- - -" is a rule but "-*-" is
     * not. More than three leading spaces fail.
     */
    private val hr = Regex("""^ {0,3}([-*_])( *\1){2,} *$""")
    /**
     * Group 1 is the indent, group 3 the number (present only for ordered items) and group 4 the
     * text. For example, "  2) foo" gives indent 2, number 2, text "foo".
     */
    private val listItem = Regex("""^( *)([-*+]|(\d+)[.)])\s+(.*)$""")
    /**
     * Matches a separator row such as "|---|:--:|", with optional outer pipes and alignment
     * colons.
     */
    private val tableSep = Regex("""^\s*\|?(\s*:?-+:?\s*\|)*\s*:?-+:?\s*\|?\s*$""")
    private val link = Regex("""\[([^\]]*)]\(([^)\s]*)\)""")
    /**
     * Alternatives are tried in order at each position: code spans first, so asterisks inside
     * backticks stay literal, and `**` before `*`, so bold is not read as two italics.
     */
    private val token = Regex("""`([^`]+)`|\*\*(.+?)\*\*|\*(.+?)\*|\[([^\]]+)]\(([^)\s]+)\)""")

    fun parse(md: String): List<Block> = blocks(md.replace("\r\n", "\n").lines())

    /**
     * A table starts only when a pipe-led line is followed by a separator row; the bounds check
     * guards the look-ahead.
     */
    private fun isTable(lines: List<String>, i: Int) =
        lines[i].trim().startsWith("|") && i + 1 < lines.size && tableSep.matches(lines[i + 1])

    /** 这一行起头的是段落以外的块（空行也算段落的结束） */
    private fun breaksPara(lines: List<String>, i: Int): Boolean {
        /**
         * Used only by the paragraph branch to decide where a paragraph stops; it mirrors the
         * block starts recognised in `blocks`.
         */
        val t = lines[i].trim()
        return t.isEmpty() || t.startsWith("```") || t.startsWith(">") || t.startsWith("<!--") ||
            heading.matches(t) || hr.matches(lines[i]) || listItem.matches(lines[i]) || isTable(lines, i)
    }

    private fun blocks(lines: List<String>): List<Block> {
        val out = ArrayList<Block>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            val t = line.trim()
            when {
                // Blank lines only separate blocks and emit nothing.
                t.isEmpty() -> i++
                // HTML 注释（修订号标记等）不显示
                t.startsWith("<!--") -> { while (i < lines.size && !lines[i].contains("-->")) i++; i++ }
                // The fence line and any text after the backticks are dropped. Body lines are kept
                // untrimmed, and an unclosed fence takes the rest of the input.
                t.startsWith("```") -> {
                    val body = ArrayList<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) body += lines[i++]
                    i++
                    out += Block.Code(body.joinToString("\n"))
                }
                // Matching uses the trimmed line, so indented headings still count. `find` cannot
                // return null here because `matches` already succeeded.
                heading.matches(t) -> {
                    val m = heading.find(t)!!
                    out += Block.Heading(m.groupValues[1].length, m.groupValues[2], anchor(m.groupValues[2]))
                    i++
                }
                // This check comes before the list branch because "- - -" would also match
                // `listItem`. It uses the untrimmed line so that the three-space indent limit
                // applies.
                hr.matches(line) -> { out += Block.Hr; i++ }
                // One ">" and one following space are stripped per line. The quote ends at the
                // first line that does not start with ">".
                t.startsWith(">") -> {
                    val body = ArrayList<String>()
                    while (i < lines.size && lines[i].trim().startsWith(">")) body += lines[i++].trim().removePrefix(">").removePrefix(" ")
                    out += Block.Quote(blocks(body))
                }
                listItem.matches(line) -> {
                    // 列表延续到空行或别的块；缩进的非条目行接在上一条后面
                    val body = arrayListOf(lines[i++])
                    // `&&` binds tighter than `||`: the list continues with another item line, or
                    // with any non-blank line indented by at least two spaces. A blank line ends
                    // it.
                    while (i < lines.size && (listItem.matches(lines[i]) || lines[i].startsWith("  ") && lines[i].isNotBlank())) body += lines[i++]
                    out += Block.ListBlock(items(body))
                }
                isTable(lines, i) -> {
                    // The header comes from the trimmed line. `i += 2` skips both the header and
                    // the separator, and rows continue while lines start with a pipe.
                    val header = cells(t)
                    i += 2
                    val rows = ArrayList<List<String>>()
                    while (i < lines.size && lines[i].trim().startsWith("|")) rows += cells(lines[i++])
                    out += Block.Table(header, rows)
                }
                else -> {
                    // Paragraph lines are trimmed and joined with "\n", so source line breaks stay
                    // in the paragraph text.
                    val body = arrayListOf(lines[i++].trim())
                    while (i < lines.size && !breaksPara(lines, i)) body += lines[i++].trim()
                    out += Block.Para(body.joinToString("\n"))
                }
            }
        }
        return out
    }

    /**
     * `text` is mutable because continuation lines are appended while the tree is being built;
     * `item()` converts the whole subtree recursively.
     */
    private class Node(val indent: Int, val ordered: Boolean, val number: Int, var text: String) {
        val children = ArrayList<Node>()
        fun item(): Item = Item(ordered, number, text, children.map { it.item() })
    }

    /** 按缩进建树：比上一条缩进深就是它的子条目 */
    private fun items(lines: List<String>): List<Item> {
        val roots = ArrayList<Node>()
        val stack = ArrayList<Node>()
        for (l in lines) {
            val m = listItem.find(l)
            // A non-item line joins the deepest open item, separated by a space. The stack is
            // never empty here, because a list body always starts with an item line.
            if (m == null) { stack.lastOrNull()?.let { it.text += " " + l.trim() }; continue }
            val n = Node(m.groupValues[1].length, m.groupValues[3].isNotEmpty(), m.groupValues[3].toIntOrNull() ?: 0, m.groupValues[4])
            // Pops every node indented as deep or deeper, so the top of the stack is the parent.
            // For example, indents 0, 2, 2, 0 give one root with two children, then a second root.
            while (stack.isNotEmpty() && stack.last().indent >= n.indent) stack.removeAt(stack.size - 1)
            (stack.lastOrNull()?.children ?: roots) += n
            stack += n
        }
        return roots.map { it.item() }
    }

    /**
     * For example, "| a | b |" gives ["a", "b"]; only one outer pipe is stripped from each end.
     */
    private fun cells(row: String) = row.trim().removePrefix("|").removeSuffix("|").split("|").map { it.trim() }

    /** 去掉行内标记后的纯文字 */
    private fun plain(s: String) = link.replace(s) { it.groupValues[1] }.replace("`", "").replace("*", "")

    /**
     * Worked example: "**Quick** Start!" becomes "Quick Start!", then "quick start", then
     * "quick-start". Letters in any script are kept.
     */
    private fun anchor(text: String) =
        plain(text).lowercase().filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }.trim().replace(' ', '-')

    /** 显示宽度：中日韩等宽字算 2，其余算 1 */
    fun visualLen(s: String): Int = plain(s).sumOf { if (it.code >= 0x2E80) 2 else 1 }

    /** 行内样式；链接着 [primary] 色，点击交给 [onLink]（地址原样，`#锚点` 也一样） */
    fun inline(s: String, primary: Color, codeBg: Color, onLink: (String) -> Unit): AnnotatedString = buildAnnotatedString {
        // `last` is the end of the previous match; the unstyled gap before each token is copied
        // as-is.
        var last = 0
        for (m in token.findAll(s)) {
            append(s, last, m.range.first)
            val g = m.groupValues
            when {
                // Code text is appended verbatim, while bold and italic recurse so that links or
                // code inside them are still styled.
                g[1].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = codeBg)) { append(g[1]) }
                g[2].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(inline(g[2], primary, codeBg, onLink)) }
                g[3].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(inline(g[3], primary, codeBg, onLink)) }
                else -> withLink(LinkAnnotation.Clickable(g[5], TextLinkStyles(SpanStyle(color = primary))) { onLink(g[5]) }) { append(g[4]) }
            }
            // `range.last` is inclusive, hence the +1.
            last = m.range.last + 1
        }
        // Copies whatever follows the final token; with no tokens at all, this appends the whole
        // string.
        append(s, last, s.length)
    }
}
