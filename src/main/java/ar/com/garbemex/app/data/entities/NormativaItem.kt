/*
 * Room row for the normativa table, keyed by a String id. Fields default to empty except
 * provincia, which defaults to NACIONAL. fecha is plain text, and the DAO sorts it as text.
 */
package ar.com.garbemex.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "normativa")
data class NormativaItem(
    @PrimaryKey val id: String,
    val fecha: String = "",
    val fecha_label: String = "",
    val provincia: String = "NACIONAL",
    val tipo: String = "",
    val origen: String = "",
    val titulo: String = "",
    val descripcion: String = "",
    val tags: String = "",
    val links: String = ""
)
