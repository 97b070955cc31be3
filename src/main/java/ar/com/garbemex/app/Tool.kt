package ar.com.garbemex.app

/**
 * Herramienta del dashboard: nativa (abre una Activity) o web (abre url en ToolWebViewActivity).
 */
data class Tool(
    val id: String,
    val name: String,
    val desc: String,
    val icon: Int,
    val isNative: Boolean = true,
    val url: String = ""
)
