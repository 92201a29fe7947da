package ai.bellalin.core

/**
 * How a list field maps: the supplier gives the list to fill, [elementClass] the type of its items.
 */
class ListFieldSerializer<E>(val supplier: ValueSupplier<out List<E>>, val elementClass: Class<E>)
