package ar.com.garbemex.app.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Operacion pendiente de subir al servidor.
 *
 * Cuando hay conexion, DCSyncWorker sube las operaciones pendientes.
 */
@Entity(tableName = "pending_operations")
data class PendingOperation(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,

    /** Tabla destino */
    val tableName: String,

    /** Tipo de operacion */
    val action: String,

    /** ID local de la entrada */
    val entryId: String,

    /** JSON serializado de la operacion */
    val payload: String,

    /** Timestamp */
    val createdAt: Long = System.currentTimeMillis(),

    /** Cantidad de intentos fallidos */
    @ColumnInfo(name = "retry_count")
    val retryCount: Int = 0,

    /** Estado de la operacion */
    val status: String = "pending",

    /** Ultimo error de envio */
    @ColumnInfo(name = "last_error")
    val lastError: String? = null
)
