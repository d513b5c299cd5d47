/*
 * Plain JUnit tests, run through DispatchHolder, of annotation-argument visiting, supertype
 * mapping and the lookup of class mappings.
 */
package unnamed

import org.junit.Assert.*
import org.junit.Test

class MetadataTest {
    @Test
    fun arrayVisitorSetsThePayload() {
        // Only the name b yields an array visitor. The name c and the request for a nested visitor
        // both give null.
        val holder = DispatchHolder(0)
        val visitor = holder.createFactory(SymbolName("b"))!!
        visitor.visit("x")
        visitor.visit("y")
        visitor.visitEnd()
        assertArrayEquals(arrayOf("x", "y"), holder.payload as Array<*>)
        assertNull(holder.createFactory(SymbolName("c")))
        assertNull(holder.createNext(ClassIdentifier("a.B"), SymbolName("b")))
    }

    @Test
    fun supertypesGoThroughTheMapper() {
        val a = ClassNode("A")
        val b = ClassNode("B")
        val mapped = ClassNode("C")
        // Supertypes keep their order: the null entry is dropped, the unmapped A stays as it is,
        // and B is replaced by its mapping C.
        assertEquals(listOf(a, mapped), DispatchHolder(0, ClassMapper(mapOf(b to mapped))).collectTargets(ClassNode("D", a, null, b)))
    }

    @Test
    fun targetClassesFollowTheMappings() {
        // With no mappings, the target class itself is returned.
        val holder = DispatchHolder(19)
        assertEquals(listOf(Number::class.java), holder.findTargetClasses(Integer::class.java, Number::class.java))
        @Suppress("UNCHECKED_CAST")
        (holder.payload as ArrayList<ClassMapping>) += listOf(
            ClassMapping(Number::class.java, String::class.java),
            ClassMapping(String::class.java, StringBuilder::class.java),
            ClassMapping(Integer::class.java, java.lang.Long::class.java),
            ClassMapping(Number::class.java, String::class.java),
            ClassMapping(Any::class.java, StringBuilder::class.java)
        )
        // Trace: Number to String matches, because Integer is a Number and String is a
        // CharSequence. The String and Integer mappings each fail one of those checks, the
        // duplicate is skipped, and Any to StringBuilder matches, so the result is String then
        // StringBuilder.
        assertEquals(listOf(String::class.java, StringBuilder::class.java), holder.findTargetClasses(Integer::class.java, CharSequence::class.java))
    }
}
