package refs

class RefIterator(references: Iterable<*>) : Iterator<Any?> by references.iterator()
