package com.cleversolutions.basement

/**
 * A chain of listeners. A walk reads node.next before it calls node.value, so listeners may be
 * added or removed while it runs.
 */
class CASEvent<T> {
    class Node<T>(val value: T) {
        var next: Node<T>? = null
            internal set
    }

    var root: Node<T>? = null
        private set

    @Synchronized
    fun add(value: T) {
        var last = root ?: return run { root = Node(value) }
        while (last.next != null) last = last.next!!
        last.next = Node(value)
    }

    @Synchronized
    fun remove(value: T) {
        if (root?.value == value) {
            root = root?.next
            return
        }
        var node = root
        while (node?.next != null) {
            if (node.next!!.value == value) {
                node.next = node.next!!.next
                return
            }
            node = node.next
        }
    }

    @Synchronized
    fun clear() {
        root = null
    }
}
