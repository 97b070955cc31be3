/*
 * Room row for the directorio table, keyed by a String id the caller supplies. Every other column
 * defaults to empty except denominacion, which defaults to Defensa Civil, so an entry can be built
 * from its id alone.
 */
package ar.com.garbemex.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "directorio")
data class DirectorioEntry(
    @PrimaryKey val id: String,
    val provincia: String = "",
    val municipio: String = "",
    val localidad: String = "",
    val denominacion: String = "Defensa Civil",
    val domicilio: String = "",
    val telefono: String = "",
    val email: String = "",
    val website: String = "",
    val instagram: String = "",
    val facebook: String = "",
    val comentario: String = ""
)
