/*
 * Room data access for the notas table. Reads come newest first by the text fecha column. Search
 * matches provincia as well as titulo, texto and categoria. Writes replace any row that shares an
 * id.
 */
package ar.com.garbemex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ar.com.garbemex.app.data.entities.NotaItem

@Dao
interface NotasDao {
    @Query("SELECT * FROM notas ORDER BY fecha DESC")
    suspend fun getAll(): List<NotaItem>

    @Query("SELECT * FROM notas WHERE id = :id")
    suspend fun getById(id: String): NotaItem?

    @Query("SELECT * FROM notas WHERE provincia LIKE '%' || :q || '%' OR titulo LIKE '%' || :q || '%' OR texto LIKE '%' || :q || '%' OR categoria LIKE '%' || :q || '%' ORDER BY fecha DESC")
    suspend fun search(q: String): List<NotaItem>

    /**
     * Lists each provincia once, sorted. This DAO has no exact provincia query, and search treats
     * provincia as a substring, so Rio also matches Rio Negro.
     */
    @Query("SELECT DISTINCT provincia FROM notas ORDER BY provincia")
    suspend fun getProvincias(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<NotaItem>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: NotaItem)

    @Query("DELETE FROM notas WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("DELETE FROM notas")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM notas")
    suspend fun count(): Int
}
