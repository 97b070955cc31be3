/*
 * Room row for the notas table, keyed by a String id. Every other column is a String that defaults
 * to empty, so a note can be built from its id alone.
 */
package ar.com.garbemex.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "notas")
data class NotaItem(
    @PrimaryKey val id: String,
    val fecha: String = "",
    val provincia: String = "",
    val categoria: String = "",
    val titulo: String = "",
    val texto: String = "",
    val imagen: String = "",
    val links: String = ""
)
