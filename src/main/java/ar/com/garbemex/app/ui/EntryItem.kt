package ar.com.garbemex.app.ui

/**
 * Item generico de la lista de entradas.
 */
data class EntryItem(
    val id: String,
    val badge: String,
    val title: String,
    val subtitle: String,
    val meta: String = ""    // vacio: la linea de meta se oculta
)
