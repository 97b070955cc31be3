/*
 * Room data access for the normativa table, with the same shape as the directorio DAO. Reads come
 * newest first by fecha, and there is an exact provincia filter. Search does LIKE substring
 * matching over titulo, descripcion, tags and origen. Writes are keyed by id and replace on
 * conflict.
 */
package ar.com.garbemex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ar.com.garbemex.app.data.entities.NormativaItem

@Dao
interface NormativaDao {
    /**
     * fecha is text, so DESC compares strings character by character; the order is chronological
     * only when dates are stored year first.
     */
    @Query("SELECT * FROM normativa ORDER BY fecha DESC")
    suspend fun getAll(): List<NormativaItem>

    @Query("SELECT * FROM normativa WHERE provincia = :prov ORDER BY fecha DESC")
    suspend fun getByProvincia(prov: String): List<NormativaItem>

    @Query("SELECT * FROM normativa WHERE id = :id")
    suspend fun getById(id: String): NormativaItem?

    @Query("SELECT * FROM normativa WHERE titulo LIKE '%' || :q || '%' OR descripcion LIKE '%' || :q || '%' OR tags LIKE '%' || :q || '%' OR origen LIKE '%' || :q || '%' ORDER BY fecha DESC")
    suspend fun search(q: String): List<NormativaItem>

    @Query("SELECT DISTINCT provincia FROM normativa ORDER BY provincia")
    suspend fun getProvincias(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<NormativaItem>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: NormativaItem)

    @Query("DELETE FROM normativa WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM normativa")
    suspend fun deleteAll()

    /**
     * Counts every row, and returns 0 on an empty table.
     */
    @Query("SELECT COUNT(*) FROM normativa")
    suspend fun count(): Int
}
