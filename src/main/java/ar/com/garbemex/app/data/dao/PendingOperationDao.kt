/*
 * Room-backed queue in pending_operations. Rows are inserted, and getPending returns the pending
 * ones by ascending id. markSent sets a row to sent and clears last_error; incrementRetry bumps
 * retry_count. cleanupSent later deletes only the sent rows.
 */
package ar.com.garbemex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ar.com.garbemex.app.data.entities.PendingOperation

@Dao
interface PendingOperationDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(op: PendingOperation)

    @Query("SELECT * FROM pending_operations WHERE status = 'pending' ORDER BY id ASC")
    suspend fun getPending(): List<PendingOperation>

    @Query("UPDATE pending_operations SET status = 'sent', last_error = NULL WHERE id = :id")
    suspend fun markSent(id: Int)

    /**
     * Leaves status unchanged, so the row stays pending and getPending returns it again.
     */
    @Query("UPDATE pending_operations SET retry_count = retry_count + 1 WHERE id = :id")
    suspend fun incrementRetry(id: Int)

    @Query("DELETE FROM pending_operations WHERE status = 'sent'")
    suspend fun cleanupSent()

    @Query("DELETE FROM pending_operations")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM pending_operations WHERE status = 'pending'")
    suspend fun countPending(): Int
}
