/*
 * Room data access for the directorio table. Reads are coroutine calls sorted by provincia, then
 * localidad, then denominacion. Search matches a substring in provincia, localidad, denominacion
 * or municipio; SQLite LIKE ignores case for ASCII, and an empty query matches every row.
 */
package ar.com.garbemex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ar.com.garbemex.app.data.entities.DirectorioEntry

@Dao
interface DirectorioDao {
    @Query("SELECT * FROM directorio ORDER BY provincia, localidad, denominacion")
    suspend fun getAll(): List<DirectorioEntry>

    @Query("SELECT * FROM directorio WHERE provincia = :prov ORDER BY localidad, denominacion")
    suspend fun getByProvincia(prov: String): List<DirectorioEntry>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM directorio WHERE id = :id")
    suspend fun getById(id: String): DirectorioEntry?

    @Query("SELECT * FROM directorio WHERE provincia LIKE '%' || :q || '%' OR localidad LIKE '%' || :q || '%' OR denominacion LIKE '%' || :q || '%' OR municipio LIKE '%' || :q || '%' ORDER BY provincia, localidad, denominacion")
    suspend fun search(q: String): List<DirectorioEntry>

    /**
     * Yields each provincia once, in sorted order, taken from the stored rows.
     */
    @Query("SELECT DISTINCT provincia FROM directorio ORDER BY provincia")
    suspend fun getProvincias(): List<String>

    /**
     * REPLACE removes any existing row with the same id before inserting, so reloading entries
     * overwrites them instead of failing on duplicates.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<DirectorioEntry>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: DirectorioEntry)

    @Query("DELETE FROM directorio WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM directorio")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM directorio")
    suspend fun count(): Int
}
