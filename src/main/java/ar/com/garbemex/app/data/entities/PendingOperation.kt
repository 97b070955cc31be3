package ar.com.garbemex.app.data.entities

/**
 * Operacion pendiente de subir al servidor.
 *
 * Cuando hay conexion, DCSyncWorker sube las operaciones pendientes.
 */
data class PendingOperation(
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
    val retryCount: Int = 0,

    /** Estado de la operacion */
    val status: String = "pending"
)
