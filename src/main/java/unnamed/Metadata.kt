/*
 * Callback interfaces and small value types for visiting annotation arguments and walking class
 * supertypes. ArrayValueVisitor gathers the String elements of an array argument and, when the
 * array ends, stores them into its owner's payload. ClassNode wraps each supertype in a TypeNode,
 * and ClassMapper translates one ClassNode into another through a fixed map.
 */
package unnamed

interface AnnotationArgVisitor {
    fun createNext(dst: ClassIdentifier, other: SymbolName): AnnotationArgVisitor?

    fun createFactory(other: SymbolName): ArrayVisitor?

    fun onEvent(other: SymbolName, event: Any?)

    fun onRequest(other: SymbolName, newContext: ClassIdentifier, cause: SymbolName)

    fun onProgress(other: SymbolName, progress: ClassLiteralRef)

    fun onReady()
}

class SymbolName(private val name: String) {
    fun asString() = name
}

class ClassIdentifier(@JvmField val fqName: String)

class ClassLiteralRef(@JvmField val classId: ClassIdentifier)

interface ArrayVisitor {
    fun visit(value: Any?)

    fun visitEnd()
}

/**
 * Values that are not Strings are dropped. The owner sees nothing until visitEnd runs.
 */
class ArrayValueVisitor(private val owner: DispatchHolder, kind: Int) : ArrayVisitor {
    private val values = ArrayList<String>()

    override fun visit(value: Any?) {
        if (value is String) values.add(value)
    }

    override fun visitEnd() {
        // Each visitEnd writes a new array holding everything collected so far.
        owner.payload = values.toTypedArray()
    }
}

interface NeighborProvider {
    fun collectTargets(other: Any?): Iterable<Any?>
}

class ClassMapper(private val mapping: Map<ClassNode, ClassNode>) {
    /**
     * Returns null for a node with no entry. Lookup compares nodes by identity, because ClassNode
     * does not override equals.
     */
    fun mapClass(node: ClassNode): ClassNode? = mapping[node]
}

/**
 * A null supertype is kept as a TypeNode whose declaration is null.
 */
class ClassNode(@JvmField val name: String, vararg supertypes: ClassNode?) {
    private val supertypes = supertypes.map { TypeNode(it) }

    /**
     * Both this method and original return the node itself.
     */
    fun classifierType() = this

    fun supertypes(): List<TypeNode> = supertypes

    fun original() = this
}

class TypeNode(private val declaration: ClassNode?) {
    fun typeConstructor() = this

    fun declaration() = declaration
}

data class ClassMapping(val fromClass: Class<*>, val toClass: Class<*>)
